/*
 * Builds and runs one configurable HTTP request whose JSON answer is parsed into a page Bundle.
 * The nested Builder collects header, GET and body parameter extractors, page field parsers,
 * caches, a signer and result handlers, and build() turns them into a LoaderTask. On each load,
 * loadData turns the arguments Bundle into an HTTP task, signs it, gives it an ETag cache key and
 * runs it. The task runs either on the calling thread or on a worker thread the caller waits for,
 * and a ResultCatcher collects the outcome. load then retries once if the signer reports an
 * expired token, records the error code, runs the result handlers, merges fixed extras and passes
 * the result to the preload cache.
 */
package com.talnemex.tv5.loaders;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnemex.tv5.api.Page;
import com.talnemex.tv5.api.PageDeserializer;
import com.talnemex.tv5.api.json.parsers.FieldParser;
import com.talnemex.tv5.api.json.parsers.FloatParser;
import com.talnemex.tv5.api.json.parsers.IntegerParser;
import com.talnemex.tv5.api.json.parsers.LongParser;
import com.talnemex.tv5.api.json.parsers.ParcelableArrayParser;
import com.talnemex.tv5.api.json.parsers.ParcelableParser;
import com.talnemex.tv5.api.json.parsers.StringParser;
import com.talnemex.tv5.app.IPageCacher;
import com.talnemex.tv5.app.RequestSigner;
import com.talnemex.tv5.app.parsers.JsonParser;
import com.talnemex.tv5.loaders.extractors.ArrayParamExtractor;
import com.talnemex.tv5.loaders.extractors.ConstExtractor;
import com.talnemex.tv5.loaders.extractors.ParamExtractor;
import com.talnemex.tv5.loaders.extractors.RequestTypeExtractor;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.http.tasks.HttpTaskBase;
import com.talnemex.utils.http.tasks.HttpTaskDownloadCompressionETag;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;

/**
 * Configuration is fixed at build time, and one instance can serve many loads, because each load
 * creates its own HTTP task and ResultCatcher.
 */
public class LoaderTask {

    /**
     * Error codes stored under KEY_LOADER_ERROR by load; the stored value is 0 when none of
     * ResultCatcher's error paths set a code.
     */
    public static final int ERROR_JSON_SYNTAX = 1;
    public static final int ERROR_NO_CONNECTION = 2;
    public static final int ERROR_HTML_RECEIVED = 3;

    public static final String KEY_LOADER_ERROR = "key_loader_error";

    /**
     * Built without a URL provider, so load makes no request, runs no handlers and returns a
     * Bundle holding only the "args" entry.
     */
    public final static LoaderTask EMPTY = new Builder().build();

    /**
     * Orders query parameters by name only, so the cache key does not depend on the order they
     * were added; Collections.sort is stable, so repeated names keep their relative order.
     */
    private final static Comparator<NameValuePair> PARAMS_COMPARATOR = new Comparator<NameValuePair>() {
        @Override
        public int compare(NameValuePair op1, NameValuePair op2) {
            return op1.getName().compareTo(op2.getName());
        }
    };

    private final RequestSigner mRequestSigner;
    private final List<HttpParam> mHeaderParam;
    private final JsonParser<Page> mJsonParser;
    private final UrlProvider mUrlProvider;
    private final List<HttpParam> mGetParams;
    private final List<HttpParam> mPostParams;
    private final List<HttpArrayParam> mGetArrayParams;
    private final List<HttpArrayParam> mPostArrayParams;
    private final IPageCacher mPagesCache;
    private final List<HttpResultHandler> mResultHandlers;
    private final PageDeserializer mPageDeserializer;
    /**
     * GET parameter names left out of the cache key built by fillEtag, so requests that differ
     * only in these names share one cache entry.
     */
    private final Set<String> mIgnoredInEtag;
    private final RequestTypeExtractor mRequestType;
    /**
     * Optional; when present it is written after every load and read by getPreloadData unless
     * mSkipCache is set.
     */
    private final PreloadCache mPreloadCacher;
    /**
     * Monitor shared by loadData's blocking wait and HttpTaskSynchonizedRunnable's done flag.
     */
    private final Object mLock = new Object();
    private final boolean mSkipCache;
    /**
     * Fixed extras copied into every result by load, overwriting response entries that have the
     * same key.
     */
    private final Bundle mResult;
    private boolean mSkipEtag;

    private LoaderTask(
            UrlProvider mUrlProvider,
            RequestSigner mRequestSigner,
            JsonParser<Page> mJsonParser,
            IPageCacher mPagesCache,
            List<HttpParam> mGetParams,
            List<HttpParam> mPostParams,
            List<HttpResultHandler> mResultHandlers,
            Set<String> mIgnoredInEtag,
            RequestTypeExtractor mRequestType,
            PreloadCache mPreloadCacher,
            boolean mSkipCache,
            List<HttpParam> mHeaderParam,
            List<HttpArrayParam> mGetArrayParams,
            List<HttpArrayParam> mPostArrayParams,
            PageDeserializer mPageDeserializer,
            boolean mSkipEtag,
            Bundle result) {
        this.mUrlProvider = mUrlProvider;
        this.mRequestSigner = mRequestSigner;
        this.mJsonParser = mJsonParser;
        this.mPagesCache = mPagesCache;
        this.mGetParams = mGetParams;
        this.mPostParams = mPostParams;
        this.mResultHandlers = mResultHandlers;
        this.mIgnoredInEtag = mIgnoredInEtag;
        this.mRequestType = mRequestType;
        this.mPreloadCacher = mPreloadCacher;
        this.mSkipCache = mSkipCache;
        this.mHeaderParam = mHeaderParam;
        this.mGetArrayParams = mGetArrayParams;
        this.mPostArrayParams = mPostArrayParams;
        this.mPageDeserializer = mPageDeserializer;
        this.mSkipEtag = mSkipEtag;
        this.mResult = result;
    }

    private void fillEtag(String url, HttpTaskDownloadCompressionETag httpTaskDownloadCompression) {
        // Создаем ключ кэша
        StringBuilder urlEtagBuilder = new StringBuilder();
        urlEtagBuilder.append(url);
        if (httpTaskDownloadCompression.isHttpGet() && httpTaskDownloadCompression.getGetParams() != null) {
            // Добавляем Get параметры
            List<NameValuePair> cacheParams = new ArrayList<>(httpTaskDownloadCompression.getGetParams());
            // The list is copied before sorting so the task's own parameter order stays as it is;
            // if the URL already contains '?', the first separator is '&'.
            boolean notEmpty = url.contains("?");
            // Сортируем
            Collections.sort(cacheParams, PARAMS_COMPARATOR);
            // Добавляем в ключ параметры
            for (NameValuePair param : cacheParams) {
                // Пропускаем параметры, исключенные из ключа
                if (isIgnoredParamInEtag(param.getName()))
                    continue;
                urlEtagBuilder.append(notEmpty ? "&" : "?").append(param.getName()).append("=").append(param.getValue());
                notEmpty = true;
            }
        }
        httpTaskDownloadCompression.setUrlCacheKey(urlEtagBuilder.toString());
    }

    /**
     * Adds the values extracted from args to the task. Scalar GET values are dropped when null or
     * empty, but scalar body values are dropped only when null, so an empty string is still sent.
     * Array parameters add one entry per item and are skipped when the extractor returns null.
     * Body parameters go to PATCH when requestType is 7, to PUT when it is 0, and to POST for any
     * other value.
     */
    private void fillHttpParams(HttpTaskDownloadCompressionETag task, Bundle args, int requestType) {
        for (HttpParam param : mGetParams) {
            String value = param.value.extract(args);
            if (!TextUtils.isEmpty(value)) {
                task.addGetParam(param.name, value);
            }
        }

        for (HttpArrayParam param : mGetArrayParams) {
            List<String> items = param.getItems(args);
            if (items != null) {
                for (String value : items) {
                    task.addGetParam(param.getName(), value);
                }
            }
        }

        for (HttpParam param : mPostParams) {
            String value = param.value.extract(args);
            if (value != null) {
                if (requestType == 7) {
                    task.addPatchParam(param.name, value);
                } else if (requestType == 0) {
                    task.addPutParam(param.name, value);
                } else {
                    task.addPostParam(param.name, value);
                }
            }
        }

        // Array body parameters use the same request-type routing as the scalar body parameters
        // above.
        for (HttpArrayParam param : mPostArrayParams) {
            List<String> items = param.getItems(args);
            if (items != null) {
                for (String value : items) {
                    if (requestType == 7) {
                        task.addPatchParam(param.getName(), value);
                    } else if (requestType == 0) {
                        task.addPutParam(param.getName(), value);
                    } else {
                        task.addPostParam(param.getName(), value);
                    }
                }
            }
        }
    }

    private boolean isIgnoredParamInEtag(String param) {
        return mIgnoredInEtag.contains(param);
    }

    /**
     * Returns null when no preload cache is set or skipCache was chosen; load still writes into
     * the cache whatever skipCache says.
     */
    public Bundle getPreloadData(Bundle args) {
        if (mPreloadCacher != null && !mSkipCache) {
            return mPreloadCacher.getData(args);
        }
        return null;
    }

    /**
     * Runs the HTTP task directly on the calling thread.
     */
    public Bundle load(Context context, Bundle args) {
        return load(context, args, false);
    }

    /**
     * Runs the HTTP task on a new thread and blocks the caller until that thread has finished it.
     */
    public Bundle loadAndWait(Context context, Bundle args) {
        return load(context, args, true);
    }

    /**
     * A new ResultCatcher is registered as the cached-page, ready and connection-error listener,
     * and the outcome is read from it after the task has run. Any exception while building or
     * running the task is logged, and the catcher is returned with whatever it captured; its
     * getResult gives an empty Bundle if nothing arrived.
     */
    protected ResultCatcher loadData(Bundle args, String url, boolean waitForResult) {
        ResultCatcher task = new ResultCatcher(mJsonParser, mPagesCache, mPageDeserializer);
        try {
            HttpTaskDownloadCompressionETag httpTaskDownloadCompression = new HttpTaskDownloadCompressionETag(url, null);
            httpTaskDownloadCompression.setOnCacheListener(task);
            httpTaskDownloadCompression.setOnReadyListener(task);
            httpTaskDownloadCompression.setOnConnectionErrorListener(task);
            // Accept is set before the configured headers; a header whose value extracts to null
            // is left out, but an empty string is still sent.
            httpTaskDownloadCompression.addHeaderParam("Accept", "application/json");
            // other headers
            for (HttpParam header : mHeaderParam) {
                String hv = header.value.extract(args);
                if (hv != null) {
                    httpTaskDownloadCompression.addHeaderParam(header.name, hv);
                }
            }
            // The type chosen from args sets the task's request type and also decides which body
            // method fillHttpParams uses.
            int requestType = mRequestType.getRequestType(args);
            httpTaskDownloadCompression.setRequestType(requestType);
            // get / post parameters
            fillHttpParams(httpTaskDownloadCompression, args, requestType);
            // sign the request after all parameters are added
            if (mRequestSigner != null) {
                mRequestSigner.consume(httpTaskDownloadCompression);
            }
            // If we has cache
            if (mPagesCache != null && !mSkipEtag) {
                // This runs after signing, so it reads the GET parameters the task holds at that
                // point; with no page cache, or with skipEtag set, the task gets no cache key.
                fillEtag(url, httpTaskDownloadCompression);
            }
            // if wait for result - run the task on a separate thread and block until it finishes
            if (waitForResult) {
                synchronized (mLock) {
                    try {
                        // The caller holds mLock from before start until wait releases it, so the
                        // worker cannot set done unseen; the loop on done also covers spurious
                        // wakeups.
                        HttpTaskSynchonizedRunnable runnable = new HttpTaskSynchonizedRunnable(httpTaskDownloadCompression);
                        Thread thread = new Thread(runnable);
                        thread.start();
                        while (!runnable.done) {
                            mLock.wait();
                        }
                    } catch (InterruptedException e) {
                        // On interrupt an empty catcher is returned and the worker keeps its own.
                        LogTv.e(e);
                        Thread.currentThread().interrupt();
                        return new ResultCatcher(mJsonParser, mPagesCache, mPageDeserializer);
                    }
                }
            } else {
                httpTaskDownloadCompression.run();
            }
        } catch (Exception e) {
            LogTv.e(this, e);
        }
        return task;
    }

    /**
     * A null args becomes an empty Bundle, and args is stored under "args" in every result.
     * Without a URL provider no request is made, no error code is stored and no handler runs.
     */
    protected Bundle load(Context context, Bundle args, boolean waitForData) {
        if (args == null) {
            args = new Bundle();
        }

        Bundle result = new Bundle();
        ResultCatcher task = null;
        String url = null;
        if (mUrlProvider != null) {
            url = mUrlProvider.getUrl(context, args);
            task = loadData(args, url, waitForData);
            result = task.getResult();
        }
        result.putBundle("args", args);

        // If the signer reports an expired token for this status code, the same URL and args are
        // requested once more and the second result replaces the first; there is only this one
        // retry.
        if (task != null && mRequestSigner != null && mRequestSigner.resetTokenIfExpired(task.getStatusCode(), result)) {
            task = loadData(args, url, waitForData);
            result = task.getResult();
            result.putBundle("args", args);
        }

        if (task != null) {
            // The error code is stored whenever a request ran; it is 0 when no error path set one.
            result.putInt(KEY_LOADER_ERROR, task.getErrorType());
            Bundle taskExtras = task.getTaskExtras();
            for (HttpResultHandler handler : mResultHandlers) {
                // Handlers run in the order they were added and get the value under
                // "http_status_code", which reads as 0 when the result lacks it, as in the empty
                // Bundle returned when no download completed.
                handler.handle(context, result.getInt("http_status_code"), result, taskExtras, args);
            }
        }

        // Extras are merged after the handlers have run, so handlers do not see them.
        if (!mResult.isEmpty()) {
            result.putAll(mResult);
        }

        // if we has data caher - cache found data
        if (mPreloadCacher != null) {
            // The final result, with args, error code and extras, is stored whatever its status,
            // even when skipCache is set.
            mPreloadCacher.cacheData(result);
        }

        return result;
    }

    /**
     * Collects configuration through chained calls that each return this. build() hands the
     * builder's own lists and parser to the new LoaderTask, so adding to the builder afterwards
     * also changes the task already built.
     */
    public static class Builder {

        /**
         * Parser for Page results; adapters from addJsonTypeAdapter are registered on it before
         * build registers the page deserializer.
         */
        private final JsonParser<Page> parser = new JsonParser<>(Page.class);

        private final List<HttpParam> headerParams = new ArrayList<>();
        private final List<FieldParser> pageFields = new ArrayList<>();
        private final List<ParamExtractor> urlArgs = new ArrayList<>();

        private final List<HttpParam> getParams = new ArrayList<>();
        private final List<HttpParam> postParams = new ArrayList<>();
        private final List<HttpResultHandler> resultHandlers = new ArrayList<>();
        private final Set<String> ighoreInEtag = new HashSet<>();
        private final List<HttpArrayParam> getArrayParams = new ArrayList<>();
        private final List<HttpArrayParam> postArrayParams = new ArrayList<>();

        /**
         * Used when setRequestType is never called or is given null.
         */
        private RequestTypeExtractor mRequestTypeExtractor = RequestTypeExtractor.DEFAULT;

        private RequestSigner requestSigner;

        private IPageCacher pageCacher;

        private boolean skipEtag;

        private PreloadCache preloadCache;

        private boolean skipCache = false;

        private UrlProvider urlProvider;

        /**
         * Empty by default, so load merges no extras.
         */
        private Bundle result = Bundle.EMPTY;

        /**
         * A scalar extractor adds one GET parameter per load; the array overload below adds one
         * entry per item under the name with "[]" appended.
         */
        public Builder addGetParameter(String name, ParamExtractor param) {
            getParams.add(new HttpParam(name, param));
            return this;
        }

        public Builder addGetParameter(String name, ArrayParamExtractor param) {
            getArrayParams.add(new HttpArrayParam(name, param));
            return this;
        }

        public Builder addGetParameterConst(String name, String param) {
            return addGetParameter(name, new ConstExtractor(param));
        }

        public Builder addHeaderParam(String headerName, String value) {
            return addHeaderParam(headerName, new ConstExtractor(value));
        }

        public Builder addHeaderParam(String headerName, ParamExtractor value) {
            headerParams.add(new HttpParam(headerName, value));
            return this;
        }

        /**
         * The adapter is registered on this builder's parser, which the built task uses to parse
         * every response.
         */
        public Builder addJsonTypeAdapter(final Type type, final Object typeAdapter) {
            parser.registerTypeAdapter(type, typeAdapter);
            return this;
        }

        /**
         * The short forms of the page-field methods use name as both the name and the JSON name.
         */
        public Builder addPageArrayField(String name, Class<? extends Parcelable> type) {
            return addPageArrayField(name, name, type);
        }

        public Builder addPageArrayField(String name, String jsonName, Class<? extends Parcelable> type) {
            addPageField(new ParcelableArrayParser(name, jsonName, type));
            return this;
        }

        public Builder addPageField(String name, Class<? extends Parcelable> type) {
            return addPageField(name, name, type);
        }

        public Builder addPageField(String name, String jsonName, Class<? extends Parcelable> type) {
            return addPageField(name, jsonName, type, (Parcelable) null);
        }

        public Builder addPageField(String name, Class<? extends Parcelable> type, Parcelable defaultValue) {
            return addPageField(name, name, type, defaultValue);
        }

        /**
         * defaultValue is passed to the ParcelableParser; the overloads without it pass null.
         */
        public Builder addPageField(String name, String jsonName, Class<? extends Parcelable> type, Parcelable defaultValue) {
            addPageField(new ParcelableParser(name, jsonName, type, defaultValue));
            return this;
        }

        /**
         * All page-field methods end here, and the order of the calls is the order of the parsers
         * given to PageDeserializer.
         */
        private Builder addPageField(FieldParser parser) {
            pageFields.add(parser);
            return this;
        }

        /**
         * Float, int and long fields likewise use name as the JSON name in their one-argument
         * forms.
         */
        public Builder addPageFloatField(final String name) {
            return addPageFloatField(name, name);
        }

        public Builder addPageFloatField(final String name, final String jsonName) {
            addPageField(new FloatParser(name, jsonName));
            return this;
        }

        public Builder addPageIntField(final String name) {
            return addPageIntField(name, name);
        }

        public Builder addPageIntField(String name, String jsonName) {
            addPageField(new IntegerParser(name, jsonName));
            return this;
        }

        public Builder addPageLongField(final String name) {
            return addPageLongField(name, name);
        }


        public Builder addPageLongField(String name, String jsonName) {
            addPageField(new LongParser(name, jsonName));
            return this;
        }

        public Builder addPageStringField(String name) {
            return addPageStringField(name, null);
        }

        public Builder addPageStringField(String name, String jsonPath) {
            return addPageStringField(name, name, jsonPath);
        }

        public Builder addPageStringField(String name, String jsonName, String defaultValue) {
            addPageField(new StringParser(name, jsonName, defaultValue));
            return this;
        }

        public Builder addPostParameter(String name, String value) {
            return addPostParameter(name, new ConstExtractor(value));
        }

        public Builder addPostParameter(String name, ParamExtractor value) {
            postParams.add(new HttpParam(name, value));
            return this;
        }

        public Builder addPostParameter(String name, ArrayParamExtractor param) {
            postArrayParams.add(new HttpArrayParam(name, param));
            return this;
        }

        public Builder addResultHandler(HttpResultHandler handler) {
            resultHandlers.add(handler);
            return this;
        }

        /**
         * URL arguments are given to the URL provider at build time; if no URL provider is set,
         * they are not used.
         */
        public Builder addUrlArgument(ParamExtractor extractor) {
            urlArgs.add(extractor);
            return this;
        }

        /**
         * Creates the PageDeserializer from the page fields collected so far, registers it for
         * Page on the parser and gives the URL provider its arguments; calling build again repeats
         * these steps on the same parser and provider.
         */
        public LoaderTask build() {
            PageDeserializer pageDeserializer = new PageDeserializer(pageFields);
            parser.registerTypeAdapter(Page.class, pageDeserializer);
            if (urlProvider != null) {
                urlProvider.setUrlArgs(urlArgs);
            }
            return new LoaderTask(
                    urlProvider,
                    requestSigner,
                    parser,
                    pageCacher,
                    getParams,
                    postParams,
                    resultHandlers,
                    ighoreInEtag,
                    mRequestTypeExtractor,
                    preloadCache,
                    skipCache,
                    headerParams,
                    getArrayParams,
                    postArrayParams,
                    pageDeserializer,
                    skipEtag,
                    result);
        }

        public Builder ighoreInEtag(String item) {
            ighoreInEtag.add(item);
            return this;
        }

        public Builder setPageCacher(IPageCacher pageCacher) {
            this.pageCacher = pageCacher;
            return this;
        }

        public Builder setPreloadCache(PreloadCache cacher) {
            this.preloadCache = cacher;
            return this;
        }

        public Builder setRequestSigner(RequestSigner requestSigner) {
            this.requestSigner = requestSigner;
            return this;
        }

        /**
         * null keeps the current extractor, which is DEFAULT unless one was set earlier.
         */
        public Builder setRequestType(RequestTypeExtractor requestTypeExtractor) {
            if (requestTypeExtractor != null) {
                this.mRequestTypeExtractor = requestTypeExtractor;
            }
            return this;
        }

        /**
         * Affects only reads in getPreloadData; writes to the preload cache still happen.
         */
        public Builder setSkipCache(boolean skipCache) {
            this.skipCache = skipCache;
            return this;
        }

        /**
         * When true, fillEtag is skipped, so the task gets no cache key.
         */
        public Builder setSkipEtag(boolean skipEtag) {
            this.skipEtag = skipEtag;
            return this;
        }

        public Builder setUrlProvider(UrlProvider urlProvider) {
            this.urlProvider = urlProvider;
            return this;
        }

        /**
         * The given Bundle is merged into every result load returns.
         */
        public Builder withResult(Bundle result) {
            this.result = result;
            return this;
        }

    }

    /**
     * Inner class so that it can use the task's mLock: it runs the HTTP task on a worker thread
     * and then wakes the caller waiting in loadData.
     */
    private class HttpTaskSynchonizedRunnable implements Runnable {

        private final HttpTaskBase task;
        /**
         * Read and written only while mLock is held, which makes the worker's write visible to the
         * waiting caller.
         */
        private boolean done;

        public HttpTaskSynchonizedRunnable(final HttpTaskBase task) {
            this.task = task;
        }

        @Override
        public void run() {
            task.run();
            synchronized (mLock) {
                done = true;
                mLock.notifyAll();
            }
        }
    }

    /**
     * Pairs a parameter name with the extractor whose value is read from args on each load.
     */
    private static class HttpParam {

        public String name;
        public ParamExtractor value;

        private HttpParam(final String name, final ParamExtractor value) {
            this.name = name;
            this.value = value;
        }

    }

    /**
     * Like HttpParam, but its extractor yields a list, and each item is sent under the same name.
     */
    private final static class HttpArrayParam {

        private static final String NAME_SUFFIX = "[]";

        private final String name;
        private final ArrayParamExtractor value;

        private HttpArrayParam(String name, ArrayParamExtractor value) {
            this.name = name;
            this.value = value;
        }

        public List<String> getItems(Bundle data) {
            return value.extract(data);
        }

        /**
         * A parameter added as "ids" is sent as "ids[]", once per item.
         */
        public String getName() {
            return name + NAME_SUFFIX;
        }

    }

}
