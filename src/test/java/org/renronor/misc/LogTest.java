/*
 * Checks through Robolectric's ShadowLog that the app's Log wrapper writes every entry under the
 * one tag phone-cl, puts the caller's tag before the message as in "DB: e", keeps the level and
 * any throwable, and drops debug calls unless Log.LOGV is set.
 */
package org.renronor.misc;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void logsUnderTheAppTagAndDebugOnlyWithLogv() {
        Throwable cause = new Exception();
        Log.e("DB", "e");
        Log.i("DB", "i", cause);
        Log.v("DB", "v");
        Log.d("DB", "d");
        Log.d("DB", "d", cause);
        List<LogItem> logs = ShadowLog.getLogsForTag("phone-cl");
        // Five entries when LOGV is set, else three: e, i and v are always written, in call order,
        // and the two d calls only under LOGV.
        assertEquals(Log.LOGV ? 5 : 3, logs.size());
        assertEquals("DB: e", logs.get(0).msg);
        assertEquals(android.util.Log.ERROR, logs.get(0).type);
        assertEquals(cause, logs.get(1).throwable);
        assertEquals(android.util.Log.VERBOSE, logs.get(2).type);
    }
}
