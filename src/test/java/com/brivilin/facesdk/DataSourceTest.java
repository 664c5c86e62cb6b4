/*
 * Runs DataSource through two inserts, lookups, a single delete and a delete-all on the
 * Robolectric application, expecting user ids numbered from 1 in insert order.
 */
package com.brivilin.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {

    @Test
    public void insertListDeleteAndDeleteAllRestartsTheIds() {
        DataSource users = new DataSource(RuntimeEnvironment.getApplication());
        // A null user id leaves the numbering to DataSource, so ann gets 1 and bob gets 2.
        users.insert(new User(null, "7", "ann"));
        users.insert(new User(null, "9", "bob"));

        List<User> all = users.getAllUser();
        assertEquals(2, all.size());
        assertEquals("1", all.get(0).getUser_id());
        assertEquals("9", all.get(1).getPersonId());
        assertEquals("bob", all.get(1).getName());
        assertEquals("bob", users.getUserByUserId("2").getName());
        // This lookup takes the person id as an int and returns the user id as an int.
        assertEquals(2, users.getUserIdByPersonId(9));

        assertEquals(1, users.deleteByUserId("1"));
        assertNull(users.getUserByPersonId("7"));

        assertTrue(users.deleteAllUser());
        assertTrue(users.getAllUser().isEmpty());
        // After deleteAllUser the numbering restarts, so cy gets 1, not 3.
        users.insert(new User(null, "5", "cy"));
        assertEquals("1", users.getAllUser().get(0).getUser_id());
    }
}
