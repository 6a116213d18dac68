/*
 * Fetches posts, categories, pages, links, comments and a plugin version from a remote site and
 * turns the replies into app objects. There are two transports. httpRequest and getUrlContent send
 * form POSTs through Apache HttpClient, with TLS checked by x509TrustManager. getPosts uses
 * Retrofit, with parameter maps that start from getDefaultParamsHashMap and JSON decoded by
 * postsGsonDeserializer and its custom adapters. When subscriptions are enabled, the stored
 * username and password travel with most requests. Failures are logged to Crashlytics and turned
 * into null, an empty string or a partly filled result instead of being thrown, so callers must
 * check what they get back.
 */
package com.zalverel.tools;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.loopj.android.http.PersistentCookieStore;
import com.zalverel.application.BaseApplication;
import com.zalverel.config.Config;
import com.zalverel.config.ExSSLFactory;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Comment;
import com.zalverel.object.DateDeserializer;
import com.zalverel.object.Image;
import com.zalverel.object.ImageDeserializer;
import com.zalverel.object.Page;
import com.zalverel.object.Post;
import com.zalverel.object.PostsResponseObject;
import com.zalverel.object.Video;
import com.zalverel.object.VideoDeserializer;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import zalverel.android.arfahrerlager.R;

import okhttp3.ResponseBody;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds no per-call state. Its instance fields are the Gson decoder and the trust manager, which
 * every request built by this object reuses.
 */
public class ZalverelAPI {

    /**
     * openConnection uses the platform's own handler, not the TLS setup below. getContentType
     * connects and returns the Content-Type header. The result is null when that header is missing
     * or when any exception is thrown, for example a malformed URL or a failed connection.
     */
    public String getContentType(String strURL) {
        String contentType = null;

        try {
            URL u = new URL(strURL);
            URLConnection uc = u.openConnection();
            contentType = uc.getContentType();

        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            android.util.Log.e("HTTP", "Error in http connection " + e.toString());
        }

        return contentType;
    }


    /**
     * Key names looked up in the JSON replies; POSTS, CATEGORIES, PAGES and URLS are read by the
     * parsers in this class.
     */
    public static class JSON_FIELDS {
        public static String POSTS = "posts";
        public static String CATEGORIES = "categories";
        public static String PAGES = "pages";
        public static String APP_MENU = "app_menu";
        public static String CHILDREN = "children";
        public static String URLS = "urls";

    }

    /**
     * Sends a form POST and returns the body decoded as UTF-8. Returns "" when the reply has no
     * entity or any step throws, so JSON parsing in callers then fails with a JSONException rather
     * than a NullPointerException. A null parameter list means an empty body and no credentials.
     */
    public String httpRequest(String strURL, ArrayList<NameValuePair> postParameters) {

        // Rebuilt on every call from the application context; PersistentCookieStore keeps cookies
        // across requests and app restarts.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(BaseApplication.getInstance()
                .getApplicationContext());

        String result = "";

        try {

            HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
            // Only supplies default parameters to the client built below; requests never run
            // through this instance.
            DefaultHttpClient http_client = new DefaultHttpClient();
            SchemeRegistry registry = new SchemeRegistry();
            // Only http on port 80 and https on port 443 are registered, so a URL with any other
            // scheme fails in execute and yields "".
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));

            SSLContext sslcontext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and null randomness means
            // the default source. Server chains are judged by the delegating trust manager
            // declared further down.
            sslcontext.init(null, new TrustManager[]{x509TrustManager}, null);
            SSLSocketFactory sslSocketFactory = new ExSSLFactory(sslcontext);
            sslSocketFactory
                    .setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            registry.register(new Scheme("https", sslSocketFactory, 443));
            // Each call builds its own single-connection manager and client, so nothing is pooled
            // or shared between calls.
            SingleClientConnManager mgr = new SingleClientConnManager(http_client.getParams(), registry);
            DefaultHttpClient httpClient = new DefaultHttpClient(mgr, http_client.getParams());
            // Changes the process-wide default for every HttpsURLConnection, not just this
            // request.
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

            HttpPost http_post = new HttpPost(strURL);
            // Every request from this method carries this fixed mobile-browser User-Agent.
            http_post.addHeader("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.3; en-us; SM-N900T Build/JSS15J) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");

            // The credentials are appended to the caller's own list. A list reused across calls
            // therefore gains another username/password pair each time.
            if (CommonFunctions.getSubscriptionsEnable()) {
                String username = BaseApplication.getInstance().subscriptionUsername;
                String password = BaseApplication.getInstance().subscriptionPassword;
                if (postParameters != null) {
                    postParameters.add(new BasicNameValuePair("username", username));
                    postParameters.add(new BasicNameValuePair("password", password));
                }
            }

            if (postParameters != null)
                http_post.setEntity(new UrlEncodedFormEntity(postParameters, "utf-8"));

            httpClient.setCookieStore(myCookieStore);

            HttpResponse response = httpClient.execute(http_post);
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                // Reads the whole body; UTF-8 is used only when the reply declares no charset of
                // its own.
                result = EntityUtils.toString(entity, "utf-8");

            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            android.util.Log.e("HTTP", "Error in http connection " + e.toString());
        }

        return result;

    }

    /**
     * Result of resolving a permalink: the raw reply object, the parsed posts, and ID and type
     * copied from the last parsed post. ID and type stay 0 and null when the posts array is empty.
     */
    public static class permalinkResponse {
        public int ID;
        public String type;
        public List<Post> posts;
        public JSONObject result;
    }


    /**
     * Posts the permalink to the posts URL and parses every entry of "posts". For example, a reply
     * with posts of id 5 then 9 gives ID 9. Returns null on any JSON error, including the "" that
     * httpRequest returns after a network failure. Raw replies are logged only when the config
     * flag is on.
     */
    public permalinkResponse getPostFromUrl(String url) {
        permalinkResponse ret = new permalinkResponse();

        String strURL = SettingsUtils.getPostsUrl();
        List<Post> list_posts = new ArrayList<Post>();

        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair(HTTP_PARAMS.PLATFORM, "android"));
        postParameters.add(new BasicNameValuePair("permalink", url));
        postParameters.add(new BasicNameValuePair("allow_lazy", "false"));

        String result = httpRequest(strURL, postParameters);

        JSONArray jArray_posts;
        JSONObject json_data;

        if(Config.LOG_API_RESPONSES){
            android.util.Log.i("RESPONSE: ", result);
        }

        try {
            json_data = new JSONObject(result);
            jArray_posts = json_data.getJSONArray(JSON_FIELDS.POSTS);

            android.util.Log.i("PARSING", "Start to parse data for " + (jArray_posts.length() + 1) + " posts");

            for (int i = 0; i < jArray_posts.length(); i++) {
                Post post = new Post(jArray_posts.getJSONObject(i));
                list_posts.add(post);
                android.util.Log.i("PARSING", "Post parsed #" + (i + 1));
                ret.ID = post.id;
                ret.type = post.type;
            }
            ret.result = json_data;
            ret.posts = list_posts;
        } catch (JSONException e) {
            Crashlytics.logException(e);
            android.util.Log.e("PARSING", "Error parsing data " + e.toString());
            ret = null;
        }


        return ret;
    }

    /**
     * Returns posts, optionally after an offset, limited to the configured category filter.
     */
    public List<Post> getAllPosts(Context context, Integer offset) {

        // Starts from the default map and adds the resource category filter only when one is set.
        // A null offset leaves the offset key out, so the server's default applies. Returns null
        // when getPosts fails.
        HashMap<String, String> map = getDefaultParamsHashMap();

        // FILTERING
        if (CommonFunctions.isCategoryFilterSet(context)) {
            String strCategoriesFilter = context.getResources().getString(R.string.category_filter);
            map.put("categories", strCategoriesFilter);
        }

        if (offset != null)
            map.put(HTTP_PARAMS.OFFSET, offset.toString());
        return getPosts(map);
    }


    public CategoryPage getCategory(Context cont, int id,
                                    CategoryPage list_cat_pages) {

        // Sends the category id as a form field. The first element of the "posts" array is itself
        // parsed as a category/page document, so it must carry its own "categories" and "pages"
        // arrays.
        String strURL = SettingsUtils.getPostsUrl()+"?zalverel=true";
        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair(HTTP_PARAMS.CATEGORY_ID, ""+id));
        postParameters.add(new BasicNameValuePair(HTTP_PARAMS.PLATFORM, "android"));
        postParameters.add(new BasicNameValuePair("allow_lazy", "false"));

        String result = httpRequest(strURL, postParameters);
        JSONObject jobj;
        try {
            jobj = new JSONObject(result);
            JSONArray jArray_posts = jobj.getJSONArray(JSON_FIELDS.POSTS);
            // An empty "posts" array makes get(0) throw a JSONException, which is caught. The
            // passed list is then returned unchanged.
            parseCategoryPage(cont, jArray_posts.get(0).toString(), list_cat_pages);

        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            android.util.Log.e("PARSING", "Error parsing data ", e);
        }
        return list_cat_pages;
    }

    /**
     * Same parsing as the id overload, but on a reply the caller already fetched. Results are
     * appended to list_cat_pages, which is returned even when parsing fails part way.
     */
    public CategoryPage getCategory(Context cont, String result,
                                    CategoryPage list_cat_pages) {

        JSONObject jobj;
        try {
            jobj = new JSONObject(result);
            JSONArray jArray_posts = jobj.getJSONArray(JSON_FIELDS.POSTS);
            parseCategoryPage(cont, jArray_posts.get(0).toString(), list_cat_pages);

        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            android.util.Log.e("PARSING", "Error parsing data ", e);
        }
        return list_cat_pages;
    }

    /**
     * Sends no parameters, so no subscription credentials go with this request. The parsed items
     * are appended to the given list, which is also the return value.
     */
    public CategoryPage getAllCategoriesPages(Context cont,
                                              CategoryPage list_cat_pages) {

        android.util.Log.i("log_tag", "Retrieving categories and pages from Wordpress");
        String strURL = SettingsUtils.getCategoriesUrl();
        String result = httpRequest(strURL, null);

        parseCategoryPage(cont, result, list_cat_pages);


        return list_cat_pages;
    }

    /**
     * Fills list_cat_pages in three steps: categories, then pages, then urls. A bad single item is
     * logged and skipped. A missing "categories" or "pages" array aborts every later step, but
     * items already added stay in the list.
     */
    private void parseCategoryPage(Context cont, String result, CategoryPage list_cat_pages) {
        JSONArray jArray_cats;
        JSONObject json_data;
        try {

            json_data = new JSONObject(result);
            android.util.Log.i("PARSING", "Start to parse data for categories");

            jArray_cats = json_data.getJSONArray(JSON_FIELDS.CATEGORIES);

            for (int i = 0; i < jArray_cats.length(); i++) {
                Category c;
                try {
                    c = new Category(jArray_cats.getJSONObject(i));

                } catch (JSONException e1) {
                    Crashlytics.logException(e1);
                    e1.printStackTrace();
                    c = null;
                    android.util.Log.e("PARSING CATEGORY", "Error parsing data for category " + e1.toString());

                }
                if (c != null) {
                    // Only categories passing the configured filter are kept, and they are tagged
                    // as menu entries.
                    if (CommonFunctions.isCategoryInFilter(cont, c)) {
                        c.setList_type(Category.CATEGORY_FIELDS.LIST_TYPE_MENU);
                        list_cat_pages.getList_categories().add(c);
                    }
                }
            }

            android.util.Log.i("PARSING", "Start to parse data for pages");

            JSONArray jArray_pages = json_data.getJSONArray(JSON_FIELDS.PAGES);
            // added is both the count of pages inserted and the next insert index. For example, a
            // list holding [X, Y] plus valid pages P1 and P2 becomes [P1, P2, X, Y].
            int added = 0;

            for (int i = 0; i < jArray_pages.length(); i++) {

                Page p = null;
                try {
                    p = new Page(jArray_pages.getJSONObject(i));

                } catch (JSONException e2) {
                    Crashlytics.logException(e2);
                    e2.printStackTrace();
                    android.util.Log.e("PARSING PAGE", "Error parsing data for page " + e2.toString());
                }

                if (p != null) {
                    // A page is skipped when its title is null, empty, or the literal text "null".
                    if (p.getTitle() != null && !p.getTitle().equals("") && !p.getTitle().equals("null")) {
                        p.setList_type(Page.PAGE_FIELDS.LIST_TYPE_MENU);
                        // The site's pages go in front of the built-in items the list may
                        // already hold, in their own order; a skipped page takes no place.
                        list_cat_pages.getList_pages().add(added++, p);
                    }
                }

            }


            // optJSONArray gives null when the key is missing or not an array, so urls are
            // optional where categories and pages are required.
            JSONArray jArray_urls = json_data.optJSONArray(JSON_FIELDS.URLS);
            if(jArray_urls != null){
                for (int i = 0; i < jArray_urls.length(); i++) {
                    com.zalverel.object.URL url = null;

                    try {
                        url = new com.zalverel.object.URL(jArray_urls.getJSONObject(i));
                    } catch (JSONException e2) {
                        Crashlytics.logException(e2);
                        e2.printStackTrace();
                        android.util.Log.e("PARSING CATEGORY", "Error parsing data for url " + e2.toString());
                    }

                    if (url != null) {
                        list_cat_pages.getList_urls().add(url);
                    }

                }
            }



        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            android.util.Log.e("PARSING", "Error parsing data " + e.toString());
        }

    }


    /**
     * Return the posts from some catId category
     */
    public List<Post> getPostsByCategoryId(int catId, Integer offset) {
        // Unlike getAllPosts, no category filter is added here. A null offset leaves the key out.
        HashMap<String, String> map = getDefaultParamsHashMap();

        if (offset != null)
            map.put(HTTP_PARAMS.OFFSET, offset.toString());

        map.put(HTTP_PARAMS.CATEGORY_ID, Integer.toString(catId));
        return getPosts(map);
    }



    /**
     * Here a null offset becomes an explicit "0". The slug "allposts" sends no category and
     * applies the global filter when one is set. A null slug sends neither a category nor the
     * filter.
     */
    public List<Post> getPostsByCategorySlug(String catSlug, Integer offset) {
        HashMap<String, String> map = getDefaultParamsHashMap();

        if (offset != null)
            map.put(HTTP_PARAMS.OFFSET, offset.toString()); // get posts after this offset
        else
            map.put(HTTP_PARAMS.OFFSET, "0");

        if (catSlug != null) {
            if (!catSlug.equals("allposts")) {
                map.put(HTTP_PARAMS.CATEGORY, catSlug);
            }
            else if (CommonFunctions.isCategoryFilterSet(BaseApplication.getInstance()))
            {
                String strCategoriesFilter = BaseApplication.getInstance().getResources().getString(R.string.category_filter);
                map.put("categories", strCategoriesFilter);
            }
        }

        return getPosts(map);
    }


    @NonNull
    private HashMap<String, String> getDefaultParamsHashMap() {
        // A fresh map on every call, so callers can add keys without affecting later requests.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(HTTP_PARAMS.PLATFORM, "android");
        map.put("allow_lazy", "false");

        map.put("zalverel", "true");
        map.put("image_format", "2");


        map.put("app_version", "1.3");
        // The credentials are copied as they stand and may be null if never set.
        if (CommonFunctions.getSubscriptionsEnable()) {
            String username = BaseApplication.getInstance().subscriptionUsername;
            String password = BaseApplication.getInstance().subscriptionPassword;
            map.put("username", username);
            map.put("password", password);
        }
        return map;
    }

    /**
     * Field initializers run in textual order, so this builder exists before the Gson below is
     * built from it.
     */
    GsonBuilder gsonBuilder = new GsonBuilder();
    /**
     * Hierarchy adapters also cover subclasses of Date, Image.ImageStructure and Video. The
     * Integer and Double adapters match only the boxed types, so primitive int and double fields
     * keep Gson's default handling.
     */
    Gson postsGsonDeserializer = gsonBuilder.registerTypeHierarchyAdapter(Date.class,
            new DateDeserializer()).registerTypeHierarchyAdapter(Image.ImageStructure.class,
            new ImageDeserializer()).registerTypeHierarchyAdapter(Video.class,
            new VideoDeserializer()).registerTypeAdapter(Integer.class,
            new IntegerTypeAdapter()).registerTypeAdapter(Double.class,
            new DoubleTypeAdapter()).create();


    /**
     * Form and query parameter names shared by the request builders.
     */
    public static class HTTP_PARAMS {
        public static String PLATFORM = "platform";
        public static String CATEGORY = "category";
        public static String CATEGORY_ID = "category_id";
        public static String SEARCH = "search";
        public static String OFFSET = "offset";
        public static String POST_ID = "post_id";
        public static String COMMENT_POST_ID = "comment_post_ID";
        public static String AUTHOR = "author";
        public static String EMAIL = "email";
        public static String COMMENT = "comment";

    }

    /**
     * The search text goes in as given; a null search is stored in the map as a null value.
     */
    public List<Post> getPostsBySearch(String search, Integer offset) {
        android.util.Log.i("log_tag", "Retrieving posts from Wordpress for search = "
                + search);
        HashMap<String, String> map = getDefaultParamsHashMap();
        if (offset != null)
            map.put(HTTP_PARAMS.OFFSET, offset.toString()); // get posts after this offset

        map.put(HTTP_PARAMS.SEARCH, search);
        return getPosts(map);
    }

    /**
     * Builds a new Retrofit on every call and runs the request synchronously, so it must not run
     * on the Android main thread. Returns null on any failure or when no usable body arrives.
     */
    @Nullable
    private List<Post> getPosts(Map<String, String> map) {
        SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
        // Retrofit requires a base URL ending in "/", which the appended slash provides.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(SettingsUtils.getPluginsUrl()+"/")
                .addConverterFactory(GsonConverterFactory.create(postsGsonDeserializer))
                .build();

        Call<PostsResponseObject> call;

        // Utils.VERSION above 1 selects the GET interface; otherwise the POST interface is used.
        // Both send the same map.
        if(Utils.VERSION > 1){
            WordpressGETRequestsAdapter service =
                    retrofit.create(WordpressGETRequestsAdapter.class);
            call = service.postsList(map);
            System.out.println("GET version");
        }
        else{
            WordpressPOSTRequestsAdapter service =
                    retrofit.create(WordpressPOSTRequestsAdapter.class);
            call = service.postsList(map);
            System.out.println("POST version");
        }

        new TypeToken<ArrayList<Post>>() {
        }.getType();

        try {
            Response<PostsResponseObject> response = call.execute();
            if (response != null) {
                PostsResponseObject responseObject = response.body();
                if (responseObject != null) {
                    // postList can itself be null when the reply lacks that field.
                    return responseObject.postList;
                } else {
                    // For a non-2xx reply, body() is null, so the error body is decoded with the
                    // same Gson. A server error shaped like a posts reply therefore still yields
                    // posts.
                    ResponseBody responseBody = response.errorBody();
                    if (responseBody != null) {
                        String responseString = responseBody.string();
                        // Gson returns null for an empty string, so .postList then throws; the
                        // catch below turns that into a null result.
                        return postsGsonDeserializer.fromJson(responseString, PostsResponseObject.class).postList;
                    }
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The reply is a list, so it is scanned for the requested id. Returns null when no entry
     * matches or the request failed.
     */
    public Post getPost(int post_id) {
        HashMap<String, String> map = getDefaultParamsHashMap();
        map.put(HTTP_PARAMS.POST_ID, Integer.toString(post_id));

        List<Post> posts = getPosts(map);
        if (posts != null) {
            for (Post post : posts) {
                if (post.id == post_id) {
                    return post;
                }
            }
        }

        return null;
    }



    public String getPostContent(Post post) {

        // The id and flags are appended as a query string; the body is returned as raw text, or
        // null on failure.
        String url = SettingsUtils.getFullArticleUrl() + "?post_id="+post.id+"&fullcontent=true&zalverel=true";
        return getUrlContent(url);
    }



    /**
     * Like httpRequest, but sends no parameters, credentials or User-Agent, and returns null
     * instead of "" on failure.
     */
    public String getUrlContent(String url) {
        String result = null;
        try {
            PersistentCookieStore myCookieStore = new PersistentCookieStore(BaseApplication.getInstance()
                    .getApplicationContext());

            DefaultHttpClient http_client = new DefaultHttpClient();
            http_client.setCookieStore(myCookieStore);

            SSLContext sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, new TrustManager[]{x509TrustManager}, null);
            SSLSocketFactory sslSocketFactory = new ExSSLFactory(sslcontext);
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            registry.register(new Scheme("https", sslSocketFactory, 443));
            SingleClientConnManager mgr = new SingleClientConnManager(http_client.getParams(), registry);
            DefaultHttpClient httpClient = new DefaultHttpClient(mgr, http_client.getParams());
            HttpsURLConnection.setDefaultHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);


            HttpPost http_post = new HttpPost(url);
            HttpResponse response = httpClient.execute(http_post);
            // A reply without an entity makes EntityUtils.toString throw, which is caught, so null
            // is returned.
            result = EntityUtils.toString(response.getEntity(), "UTF-8");

        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Every check looks up the platform's default X509 trust manager anew and delegates to it.
     * Chains are therefore judged against the device's installed certificate authorities.
     */
    X509TrustManager x509TrustManager = new X509TrustManager() {
        // Delegates certificate checks to the platform's default trust store
        private X509TrustManager platformTrustManager() throws CertificateException {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Initialising with a null KeyStore selects the system default trust store.
                factory.init((KeyStore) null);
                for (TrustManager trustManager : factory.getTrustManagers()) {
                    if (trustManager instanceof X509TrustManager) {
                        return (X509TrustManager) trustManager;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            // Reached when the factory yields no X509 manager; the exception fails the TLS
            // handshake.
            throw new CertificateException("No default X509TrustManager");
        }

        @Override
        public void checkClientTrusted(
                final java.security.cert.X509Certificate[] chain, final String authType)
                throws CertificateException {
            platformTrustManager().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(
                final java.security.cert.X509Certificate[] chain, final String authType)
                throws CertificateException {
            platformTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            try {
                // If the lookup fails, an empty issuer array is returned instead of throwing.
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return new X509Certificate[0];
            }
        }

    };

    /**
     * Picks the path from Utils.VERSION: 1 gives "P/version.php" for a base P; any other value
     * gives "P/version". Returns the "version" string, or null when the request or JSON parsing
     * fails.
     */
    public String getPluginVersion(String pluginsUrl) {
        String url = null;
        if(Utils.VERSION == 1) url = pluginsUrl+"/version.php";
        else url = pluginsUrl+"/version";
        String response = getUrlContent(url);
        String version = null;
        if (response != null) {
            try {
                JSONObject obj = new JSONObject(response);
                version = obj.getString("version");
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        return version;
    }

    public String getCommentsByPost(int post_id) {
        android.util.Log.i("log_tag", "Retrieving comments from Wordpress");
        // The post id is appended straight after the comments URL, so that setting must end where
        // the id belongs.
        String strURL = SettingsUtils.getCommentsUrl() + post_id + "&zalverel=true";
        String result = httpRequest(strURL, null);

        // httpRequest never returns null, so result is at least "".
        android.util.Log.e("INTERNET", result);
        return result;
    }


    /**
     * Posts the post id, author name, email and text, and discards the reply. The return value is
     * always null. A null post or author throws a NullPointerException here, outside any catch.
     * Subscription credentials are appended because the list is non-null.
     */
    public List<Post> addComment(Comment comment) {
        android.util.Log.i("log_tag", "Add a comment");
        String strURL = SettingsUtils.getAddCommentUrl() + "?zalverel=true";

        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

        postParameters.add(new BasicNameValuePair(HTTP_PARAMS.COMMENT_POST_ID, Integer
                .toString(comment.getPost().getId())));
        postParameters.add(new BasicNameValuePair(HTTP_PARAMS.AUTHOR, comment.getAuthor()
                .getName()));
        postParameters.add(new BasicNameValuePair(HTTP_PARAMS.EMAIL, comment.getAuthor()
                .getEmail()));
        postParameters.add(new BasicNameValuePair(HTTP_PARAMS.COMMENT, comment
                .getContent()));

        httpRequest(strURL, postParameters);

        return null;
    }

    /**
     * nextString accepts both JSON numbers and strings. For example, "" gives 0, "12" and 12 give
     * 12, and "1.5" fails with a JsonSyntaxException. A boolean token makes nextString throw
     * instead.
     */
    public class IntegerTypeAdapter extends TypeAdapter<Number> {

        @Override
        public void write(JsonWriter jsonWriter, Number number) throws IOException {
            if (number == null) {
                jsonWriter.nullValue();
                return;
            }
            jsonWriter.value(number);
        }

        @Override
        public Number read(JsonReader jsonReader) throws IOException {
            if (jsonReader.peek() == JsonToken.NULL) {
                jsonReader.nextNull();
                return null;
            }
            String stringValue = jsonReader.nextString();
            try {
                if ("".equals(stringValue)) {
                    return Integer.valueOf(0);
                }
                Integer value = Integer.parseInt(stringValue);
                return value;
            } catch (NumberFormatException e) {
                throw new JsonSyntaxException(e);
            }
        }
    }

    /**
     * Same rules as the Integer adapter: "" gives 0.0, "3" and 3 give 3.0, and text that is not a
     * number gives a JsonSyntaxException.
     */
    public class DoubleTypeAdapter extends TypeAdapter<Double> {
        @Override
        public void write(JsonWriter jsonWriter, Double number) throws IOException {
            if (number == null) {
                jsonWriter.nullValue();
                return;
            }
            jsonWriter.value(number);
        }

        @Override
        public Double read(JsonReader jsonReader) throws IOException {
            if (jsonReader.peek() == JsonToken.NULL) {
                jsonReader.nextNull();
                return null;
            }
            String stringValue = jsonReader.nextString();
            try {
                if ("".equals(stringValue)) {
                    return Double.valueOf(0);
                }
                Double value = Double.parseDouble(stringValue);
                return value;
            } catch (NumberFormatException e) {
                throw new JsonSyntaxException(e);
            }
        }
    }

}
