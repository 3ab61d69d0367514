/*
 * Checks the country-to-channel table fed from a parsed JSON object: a second update replaces the
 * first, and keys keep the order in which the JSON lists them.
 */
package Main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ChannelTableTest {

    @Test
    void updateReplacesTheTableAndKeepsKeyOrder() {
        ChannelTable channelTable = new ChannelTable();
        channelTable.update(JsonParser.parseString("{\"US\":[[902.5,1,1]],\"KR\":[[918.0,1,1]]}").getAsJsonObject());
        // The second object drops US, changes KR and adds AU with an empty list, so only the
        // replacing keys remain.
        channelTable.update(JsonParser.parseString("{\"KR\":[[919.0,2,3]],\"JP\":[[917.0,1,1]],\"AU\":[]}")
                .getAsJsonObject());
        List<String> countries = new ArrayList<>();
        channelTable.forEach(countries::add);
        assertEquals(List.of("KR", "JP", "AU"), countries);
        assertNull(channelTable.getChannelList("US"));
        // KR's entry [919.0,2,3] gives 3, so the index is read from each triple's third number.
        assertEquals(3, channelTable.getChannelList("KR").get(0).getChannelIndex());
    }
}
