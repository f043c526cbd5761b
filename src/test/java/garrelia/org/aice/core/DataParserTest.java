/*
 * Checks that the place parser keeps each result's name under place_name, its address and only its
 * first photo reference. A result without photos must have no photo key, and text that is not JSON
 * must give an empty list.
 */
package garrelia.org.aice.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import garrelia.org.aice.AppTest;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;

public class DataParserTest extends AppTest {

    @Test
    public void keepsNameAddressAndFirstPhoto() {
        // Two photo references are given so that only the first, p1, is expected to survive.
        List<HashMap<String, String>> places = new DataParser().parse("{'results':[{'name':'A','formatted_address':'B',"
                + "'photos':[{'photo_reference':'p1'},{'photo_reference':'p2'}]},{'name':'C','formatted_address':'D'}]}");
        assertEquals("A", places.get(0).get("place_name"));
        assertEquals("B", places.get(0).get("formatted_address"));
        assertEquals("p1", places.get(0).get("photo_reference"));
        assertEquals("C", places.get(1).get("place_name"));
        assertFalse(places.get(1).containsKey("photo_reference"));
        assertTrue(new DataParser().parse("Not found").isEmpty());
    }
}
