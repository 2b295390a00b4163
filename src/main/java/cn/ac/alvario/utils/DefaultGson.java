/*
 * Builds one Gson on first use, with DateDeserializer registered for Date fields, and gives that
 * same instance to every caller of getGson.
 */
package cn.ac.alvario.utils;

import cn.ac.alvario.net.DateDeserializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

public class DefaultGson
{

    private final Gson mGson;

    private static final class SingletonHolder
    {
        private static final DefaultGson INSTANCE = new DefaultGson();
    }

    private DefaultGson()
    {
        mGson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .create();
    }

    public static Gson getGson()
    {
        return SingletonHolder.INSTANCE.mGson;
    }
}
