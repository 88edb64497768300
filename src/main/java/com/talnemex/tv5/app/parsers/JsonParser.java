/*
 * Deserializes a JSON stream into an instance of the class given at construction, using Gson with
 * custom deserializers for Date and three project types. The constructor registers those adapters
 * on one GsonBuilder that this parser keeps. registerTypeAdapter adds more adapters to the same
 * builder, and each parse builds a fresh Gson from it, so a parse uses every adapter registered
 * before it. Subclasses can override initJsonBuilder to change the default adapters, or
 * createJsonParser to change how Gson is built. Because the constructor calls initJsonBuilder, an
 * override of it runs before the subclass's own field initializers.
 */
package com.talnemex.tv5.app.parsers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.talnemex.libcommonutils.time.DateFormatHelper;
import com.talnemex.tv5.data.StreamProtocol;
import com.talnemex.utils.Email;
import com.talnemex.utils.Gender;
import com.talnemex.utils.LogTv;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.Scanner;

public class JsonParser<T>
{
    /**
     * A single stateless instance is shared by every parser's builder.
     */
    private final static JsonDeserializer<Date> JSON_DATE_DESERIALIZER = new DateTypeAdapter();

    // Accepts either epoch milliseconds or a date string
    private static class DateTypeAdapter implements JsonDeserializer<Date>
    {
        @Override
        public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
        {
            // The element is tried as a number first, so a value Gson can read as a long, such as
            // 1000, becomes that many milliseconds after the epoch. If getAsLong throws, the
            // exception is logged and the element is read as a string and passed to
            // DateFormatHelper instead. Whatever that returns becomes the result.
            Date date = null;
            try
            {
                date = new Date(json.getAsLong());
            }
            catch (Exception ex)
            {
                LogTv.d(this, ex);
            }
            if (date == null)
            {
                final String elementAsString = json.getAsString();
                date = DateFormatHelper.parseDateString(elementAsString);
            }
            return date;
        }
    }

    /**
     * Adapters accumulate here across calls and are never removed.
     */
    private final GsonBuilder mBuilder = new GsonBuilder();

    private Class<T> mClazz;


    public JsonParser(Class<T> clazz)
    {
        mClazz = clazz;
        // The defaults are registered before any caller can add adapters through
        // registerTypeAdapter.
        initJsonBuilder(mBuilder);
    }

    private StringReader readStreamWithLog(InputStream is)
    {
        Scanner s = new Scanner(is).useDelimiter("\\A");
        String str = s.hasNext() ? s.next() : "";
        s.close();
        LogTv.d(this, str);
        return new StringReader(str);
    }

    /**
     * This builds a new Gson on every call, so it reflects all adapters registered so far.
     */
    protected Gson createJsonParser()
    {
        return mBuilder.create();
    }

    protected void initJsonBuilder(GsonBuilder builder)
    {
        builder.registerTypeAdapter(Date.class, JSON_DATE_DESERIALIZER);
        builder.registerTypeAdapter(StreamProtocol.class, StreamProtocol.JSON_DESERIALIZER);
        builder.registerTypeAdapter(Gender.class, Gender.JSON_DESERIALIZER);
        builder.registerTypeAdapter(Email.class, Email.JSON_DESERIALIZER);
    }

    public T parse(InputStream in)
    {
        // No charset is given, so the platform default is used. The stream is not closed here.
        final InputStreamReader jsonReader = new InputStreamReader(in);
        return createJsonParser().fromJson(jsonReader, this.mClazz);
    }

    /**
     * The adapter applies only to parses made after this call.
     */
    public void registerTypeAdapter(Type type, Object object)
    {
        mBuilder.registerTypeAdapter(type, object);
    }
}
