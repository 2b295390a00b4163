/*
 * Parses server date strings into Date for Gson and reads them as UTC.
 */
package cn.ac.alvario.net;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateDeserializer implements JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT,
                            JsonDeserializationContext context) throws JsonParseException {
        String date = json.getAsString();
        SimpleDateFormat formatter;
        // The zero-date value from Url gets its own format; any other string is read as a
        // date-time with a fractional second.
        if(TextUtils.equals(date, Url.ZERO_DATE_TIME)){
            formatter = new SimpleDateFormat(Url.DATE_TIME_FORMAT_ZERO);
        }else{
            // The six digits are microseconds; SSS reads milliseconds, so the last three are dropped.
            formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            // Example: 2021-03-04T05:06:07.123456 becomes 2021-03-04T05:06:07.123; a string with
            // exactly three fraction digits doesn't match and is parsed as it is.
            date = date.replaceFirst("(\\.\\d{3})\\d{3}$", "$1");
        }
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            // Unparseable input yields a null field instead of failing the whole JSON parse.
            return null;
        }
    }
}
