/*
 * Runs JsonUtil.fromJson2 over three server response shapes, each with a "result" object mapped
 * into a different bean type, and over one body that is not JSON.
 */
package com.torbelio.voice.mobile.base.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbelio.voice.mobile.entry.AppUpdateBean;
import com.torbelio.voice.mobile.entry.ResponseBean;
import com.torbelio.voice.mobile.entry.SnResponseBean;

import org.junit.Test;

public class JsonUtilTest {

    /** The server's "result" object fills the beans AuthUtil and AppUpdater read; bad text gives null. */
    @Test
    public void fromJson2FillsServerBeans() {
        // Numeric and string fields of the nested "result" map onto the bean's fields; "id" 42
        // comes back as 42 from getResultBean.
        ResponseBean sms = JsonUtil.fromJson2("{\"status\":0,\"msg\":\"ok\",\"result\":{\"id\":42}}", ResponseBean.class);
        assertEquals(0, sms.getStatus());
        assertEquals(42, sms.getResultBean().getId());

        SnResponseBean sn = JsonUtil.fromJson2("{\"status\":0,\"result\":{\"desc\":\"EU\"}}", SnResponseBean.class);
        assertEquals("EU", sn.getResultBean().getDesc());

        AppUpdateBean app = JsonUtil.fromJson2("{\"status\":0,\"result\":{\"hasUpdate\":true,"
                + "\"file\":\"https://h/a.apk\",\"sign\":\"abc\"}}", AppUpdateBean.class);
        assertTrue(app.getResult().hasUpdate());
        assertEquals("https://h/a.apk", app.getResult().getFile());
        assertEquals("abc", app.getResult().getSign());

        // An HTML error page is not JSON, so fromJson2 returns null instead of throwing.
        assertNull(JsonUtil.fromJson2("<html>502</html>", ResponseBean.class));
    }
}
