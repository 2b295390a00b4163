package cn.ac.alvario.net;

import static org.junit.Assert.assertEquals;

import cn.ac.alvario.model.ChatMessage;
import cn.ac.alvario.utils.DefaultGson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service's times (UTC, six fraction digits) as the app's Gson reads them. */
@RunWith(RobolectricTestRunner.class)
public class DateDeserializerTest {
    @Test
    public void sixFractionDigitsAreMicroseconds() {
        ChatMessage m = DefaultGson.getGson().fromJson("{\"createTime\":\"2024-01-05T08:00:00.250000\"}", ChatMessage.class);
        // 2024-01-05T08:00:00Z is 1704441600 s
        assertEquals(1704441600250L, m.createTime.getTime());
    }
}
