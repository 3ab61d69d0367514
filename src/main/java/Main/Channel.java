/*
 * Holds one radio channel as a frequency, a bandwidth and a channel index, all fixed at
 * construction; combo boxes show it through toString.
 */
package Main;

public class Channel {

    private double frequency;
    private int bandwidth;
    private int channelIndex;

    public Channel(double frequency, int bandwidth, int channelIndex) {
        this.frequency = frequency;
        this.bandwidth = bandwidth;
        this.channelIndex = channelIndex;
    }

    @Override
    public String toString() {
        // Builds the text shown in the channel list: frequency 902.5 and bandwidth 1 give
        // "902.5MHz/1M".
        return String.format("%.1fMHz/%dM", frequency, bandwidth, channelIndex);
    }


    public double getFrequency() {
        return frequency;
    }

    public int getBandwidth() {
        return bandwidth;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

}
