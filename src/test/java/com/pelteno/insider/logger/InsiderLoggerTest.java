/*
 * Checks that InsiderLogger.log writes to the Android log, which Robolectric captures, under a tag
 * built from the message name. Entries appear only at INFO, WARN and ERROR, and only while
 * InsiderConfig.loggingEnabled is on. The static flag is saved and restored so that other tests
 * see it unchanged.
 */
package com.pelteno.insider.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.pelteno.insider.InsiderConfig;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InsiderLoggerTest {
    static final String TAG = "[INSIDER][setCustomAttribute]";

    @Test
    public void writesInfoWarnErrorOnlyWhenLoggingIsOn() {
        boolean was = InsiderConfig.loggingEnabled;
        try {
            InsiderConfig.loggingEnabled = true;
            // DEBUG is logged as well, yet only three entries are expected, so debug calls must
            // write nothing.
            for (int level : new int[]{Log.INFO, Log.WARN, Log.ERROR, Log.DEBUG}) {
                InsiderLogger.log(LogMessage.setCustomAttribute, level, "k", level);
            }
            InsiderConfig.loggingEnabled = false;
            InsiderLogger.log(LogMessage.setCustomAttribute, Log.ERROR, "off", 0);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TAG);
            assertEquals(3, logs.size());
            int[] levels = {Log.INFO, Log.WARN, Log.ERROR};
            for (int i = 0; i < 3; i++) {
                assertEquals(levels[i], logs.get(i).type);
                // Expected message for INFO, whose value is 4: "key: k , value: 4".
                assertEquals("key: k , value: " + levels[i], logs.get(i).msg);
            }
        } finally {
            InsiderConfig.loggingEnabled = was;
        }
    }
}
