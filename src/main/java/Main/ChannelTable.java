/*
 * Maps country codes to channel lists, rebuilt whole from a JSON object and read back one country
 * at a time; iteration yields the codes in the order update inserted them.
 */
package Main;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class ChannelTable implements Iterable<String> {

    /**
     * A LinkedHashMap, so countries keep the key order of the JSON reply.
     */
    private HashMap<String, List<Channel>> channelTable = new LinkedHashMap<>(); // countryCode -> channelList


    /**
     * Each key's value must be an array of [frequency, bandwidth, index] triples, e.g.
     * {"US":[[902.5,1,5]]}; a bad entry throws midway, leaving only the countries read before it.
     */
    public void update(JsonObject jsonObject) {
        channelTable.clear();
        for (String countryCode : jsonObject.keySet()) {
            List<Channel> channelList = new ArrayList<>();
            JsonArray jsonArray = jsonObject.get(countryCode).getAsJsonArray();
            for (JsonElement jsonElement : jsonArray) {
                JsonArray freqBWChannelIndex = jsonElement.getAsJsonArray();
                double freq = freqBWChannelIndex.get(0).getAsDouble();
                int bw = freqBWChannelIndex.get(1).getAsInt();
                int channelIndex = freqBWChannelIndex.get(2).getAsInt();
                channelList.add(new Channel(freq, bw, channelIndex));
            }
            channelTable.put(countryCode, channelList);
        }
    }

    @Override
    public Iterator<String> iterator() {
        return channelTable.keySet().iterator();
    }

    /**
     * Returns null for an unknown code; also prints the table, the code and the result to standard
     * output.
     */
    public List<Channel> getChannelList(String countryCode) {
        System.out.println(channelTable);
        System.out.println(countryCode);
        System.out.println(channelTable.get(countryCode));
        return channelTable.get(countryCode);
    }
}
