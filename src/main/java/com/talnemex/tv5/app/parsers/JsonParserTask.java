/*
 * A Runnable that parses a stream into a page type using JsonParser. It then passes the result,
 * together with the extras given at construction, to a callback on the same thread that runs it.
 */
package com.talnemex.tv5.app.parsers;

import android.os.Bundle;

import com.talnemex.tv5.data.pages.BasePage;

import java.io.InputStream;

public class JsonParserTask<T extends BasePage> implements Runnable
{
    private OnParseCallback<T> callback;
    private Bundle extras;

    private Class<T> clazz;
    private InputStream stream;

    public interface OnParseCallback<T>
    {
        void onParse(T parsedPage, Bundle extras);
    }

    public JsonParserTask(InputStream stream, Class<T> clazz, OnParseCallback<T> callback, Bundle args)
    {

        this.stream = stream;
        this.clazz = clazz;
        this.callback = callback;
        this.extras = args;
    }

    protected void deliver(T parsedPage)
    {
        this.callback.onParse(parsedPage, extras);
    }

    protected T parse()
    {
        return new JsonParser<>(clazz).parse(this.stream);
    }

    @Override
    public void run()
    {
        // Parsing and delivery run in order on the calling thread. If parsing throws, the
        // exception propagates and the callback is never called.
        T parsedPage = this.parse();

        this.deliver(parsedPage);
    }
}
