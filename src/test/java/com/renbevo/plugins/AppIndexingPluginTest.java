/*
 * Checks that one IndexAndLogAction call writes two log entries: an Indexable update carrying
 * name, URL and description under FirebaseAppIndex, and an ended ViewAction carrying name and URL
 * under FirebaseUserActions. It runs without starting the activity.
 */
package com.renbevo.plugins;

import static org.junit.Assert.assertEquals;

import com.renbevo.GameTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

@RunWith(GameTestRunner.class)
public class AppIndexingPluginTest {

    @Test
    public void pageIsIndexedAndItsViewActionEnded() {
        AppIndexingPlugin.instance().IndexAndLogAction("Level 3", "https://example.com/level/3", "Third level");
        assertEquals("update Indexable name:Level 3 url:https://example.com/level/3 description:Third level",
                ShadowLog.getLogsForTag("FirebaseAppIndex").get(0).msg);
        assertEquals("end Action ViewAction name:Level 3 url:https://example.com/level/3",
                ShadowLog.getLogsForTag("FirebaseUserActions").get(0).msg);
    }
}
