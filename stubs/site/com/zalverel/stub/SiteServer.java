package com.zalverel.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the news site's WordPress mobile-app plugin API (config, version, menu, posts, article and page HTML,
 * comments, comment posting, Disqus page, subscription login) plus the site's permalinks and uploaded images, for the
 * tests and the start command. Every answer is computed from the data file stubs/site/site.json and the request.
 * Both URL layouts are served: /ml-api/v1/... and the v1 plugin *.php files.
 */
public class SiteServer {

    private static final int PAGE_SIZE = 15;
    private static final String V2 = "/ml-api/v1";
    private static final String V1 = "/wp-content/plugins/zalverel-mobile-app-plugin";
    /** v1 file names (without .php) that differ from the v2 endpoint names. */
    private static final Map<String, String> V1_NAMES = Map.of("get_categories", "menu", "post/post", "post",
            "get_page", "page", "subscriptions/login", "login");
    /** Image sizes derived from one uploaded image name: name, width, height ("full" is the name itself). */
    private static final Object[][] SIZES = {{"thumbnail", 150, 150}, {"thumb", 300, 200}, {"medium", 300, 200},
            {"medium_large", 768, 512}, {"big-thumb", 768, 512}, {"large", 1024, 683}};
    private static final DateTimeFormatter STORED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    record Author(String name, String email) {}
    record Category(int id, String name, String slug, String image_url) {}
    /** A post or a page of the data file. */
    record Item(int id, int parent, String date, String author, List<Integer> categories, boolean sticky,
                String image, List<String> videos, String custom1, String title, String excerpt, String content) {}
    record Comment(int id, int post, String author, String email, String date, String text) {}
    record Data(String version, JsonObject config, Map<String, Author> authors, List<Category> categories,
                List<Item> pages, JsonArray urls, List<Item> posts, List<Comment> comments) {}

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Data data;
    private final byte[] png;
    /** Posts in list order: sticky first, then newest first, then highest id first. */
    private final List<Item> ordered;
    private final Map<Integer, Item> pages = new HashMap<>();
    private final Map<Integer, Item> posts = new HashMap<>();
    private final Map<String, Object> byPath = new HashMap<>();
    private final List<Comment> comments;
    private final HttpServer server;

    public SiteServer(int port) {
        try {
            Path file = Path.of(System.getProperty("site.data", "stubs/site/site.json"));
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                data = gson.fromJson(in, Data.class);
            }
            png = Files.readAllBytes(file.resolveSibling("placeholder.png"));
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        comments = new ArrayList<>(data.comments());
        for (Item page : data.pages()) {
            pages.put(page.id(), page);
        }
        for (Item page : data.pages()) {
            byPath.put(path(page), page);
        }
        for (Item post : data.posts()) {
            posts.put(post.id(), post);
            byPath.put(path(post), post);
        }
        for (Category c : data.categories()) {
            byPath.put(path(c), c);
        }
        ordered = data.posts().stream().sorted(Comparator.comparing(Item::sticky).thenComparing(Item::date)
                .thenComparing(Item::id).reversed()).collect(Collectors.toList());
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getRoot() {
        return "http://localhost:" + getPort();
    }

    /** The site's settings as served by the config endpoint; changes show in the next answer. */
    public JsonObject config() {
        return data.config();
    }

    /** The site's subscription check: no user name and password pair is accepted. */
    protected String login(String username, String password) {
        return "{\"error\":\"invalid_credentials\"}";
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String host = ex.getRequestHeaders().getFirst("Host");
            String root = host != null ? "http://" + host : getRoot();
            // from the raw text: URI parsing would take "//ml-api/v1/..." for a host name
            String path = ex.getRequestURI().toString().replaceFirst("[?#].*", "").replaceAll("/{2,}", "/");
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            Map<String, String> p = params(ex);
            String layout = path.startsWith(V2 + "/") ? V2 : path.startsWith(V1 + "/") ? V1 : null;
            if (layout != null) {
                String name = path.substring(layout.length() + 1).replaceFirst("\\.php$", "");
                switch (V1_NAMES.getOrDefault(name, name)) {
                    case "config" -> send(ex, root, "application/json", gson.toJson(data.config()));
                    case "version" -> send(ex, root, "application/json", "{\"version\":\"" + data.version() + "\"}");
                    case "menu" -> send(ex, root, "application/json", gson.toJson(menu(layout)));
                    case "posts" -> send(ex, root, "application/json", gson.toJson(posts(p, host)));
                    case "post" -> send(ex, root, "text/html", article(posts.get(number(p.get("post_id")))));
                    case "page" -> send(ex, root, "text/html", page(pages.get(number(p.get("page_id")))));
                    case "comments" -> send(ex, root, "text/html", comments(number(p.get("post_id"))));
                    case "comments/disqus" -> send(ex, root, "text/html", disqus(p.get("shortname"), p.get("post_id")));
                    case "login" -> send(ex, root, "application/json", login(p.get("username"), p.get("password")));
                    default -> send(ex, root, null, null);
                }
            } else if (path.equals("/wp-comments-post.php")) {
                // WordPress core answers a comment post with a redirect and refuses one with
                // missing fields. Here the answer is a 200 OK whatever was sent, and addComment
                // just drops a comment that lacks the post, author, email or text.
                addComment(p);
                send(ex, root, "text/plain", "OK");
            } else if (path.matches("/wp-content/uploads/.+\\.(png|jpe?g|gif)")) {
                // Any path under /wp-content/uploads ending in png, jpg, jpeg or gif gets the same
                // placeholder.png bytes labelled image/png, whatever file was named, where the
                // real site serves the stored file with its own type; so every sized URL that
                // toJson builds resolves here.
                ex.getResponseHeaders().set("Content-Type", "image/png");
                boolean head = ex.getRequestMethod().equals("HEAD");
                ex.sendResponseHeaders(200, head ? -1 : png.length);
                if (!head) {
                    ex.getResponseBody().write(png);
                }
            } else {
                Object found = find(path, p);
                if (found instanceof Item item) {
                    send(ex, root, "text/html", pages.containsValue(item) ? page(item) : article(item));
                } else if (found instanceof Category c) {
                    send(ex, root, "text/html", archive(c.name(), inCategory(c).toList()));
                } else if (path.equals("/")) {
                    send(ex, root, "text/html", archive(data.config().get("app_name").getAsString(), ordered));
                } else {
                    send(ex, root, null, null);
                }
            }
        }
    }

    /** Writes a UTF-8 body with {root} replaced by the root the request came in on; a null body is a 404. */
    private void send(HttpExchange ex, String root, String type, String body) throws IOException {
        byte[] bytes = (body != null ? body : "Not found").replace("{root}", root).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (type != null ? type : "text/plain") + "; charset=UTF-8");
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(body != null ? 200 : 404, head ? -1 : bytes.length);
        if (!head) {
            ex.getResponseBody().write(bytes);
        }
    }

    /** Query string and urlencoded form body parameters, names case-insensitive (page_ID = page_id). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        parse(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || type.contains("x-www-form-urlencoded")) {
            Charset charset = type != null && type.contains("charset=")
                    ? Charset.forName(type.replaceFirst(".*charset=\"?([^;\" ]+).*", "$1")) : StandardCharsets.UTF_8;
            parse(new String(ex.getRequestBody().readAllBytes(), charset), charset, p);
        }
        return p;
    }

    private static Map<String, String> parse(String raw, Charset charset, Map<String, String> p) {
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                p.put(decode(eq < 0 ? pair : pair.substring(0, eq), charset), eq < 0 ? "" : decode(pair.substring(eq + 1), charset));
            }
        }
        return p;
    }

    private static String decode(String s, Charset charset) {
        try {
            return URLDecoder.decode(s, charset);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }

    // ---- posts ----

    private JsonObject posts(Map<String, String> p, String host) {
        JsonObject out = new JsonObject();
        List<Item> list;
        String term = null;
        if (blankToNull(p.get("permalink")) != null) {
            Object found = lookUp(p.get("permalink"), host);
            if (found instanceof Category c) {
                list = paged(inCategory(c), p);
                term = c.name();
            } else {
                list = found != null ? List.of((Item) found) : List.of();
            }
        } else if (blankToNull(p.get("post_id")) != null) {
            Item item = item(number(p.get("post_id")));
            list = item != null ? List.of(item) : List.of();
        } else {
            Stream<Item> s = ordered.stream();
            String slug = blankToNull(p.get("category"));
            if (slug != null) {
                s = s.filter(i -> i.categories().stream().anyMatch(id -> category(id).slug().equalsIgnoreCase(slug)));
            }
            String catId = blankToNull(p.get("category_id"));
            if (catId != null) {
                s = s.filter(i -> i.categories().contains(number(catId)));
            }
            String filter = blankToNull(p.get("categories"));
            if (filter != null) {
                List<String> wanted = Stream.of(filter.split(",")).map(String::trim).collect(Collectors.toList());
                s = s.filter(i -> i.categories().stream().map(this::category).anyMatch(c ->
                        wanted.contains(String.valueOf(c.id())) || wanted.stream().anyMatch(c.slug()::equalsIgnoreCase)));
            }
            String search = blankToNull(p.get("search"));
            if (search != null) {
                String[] terms = search.toLowerCase(Locale.ROOT).split("\\s+");
                s = s.filter(i -> {
                    String text = (i.title() + " " + excerpt(i) + " " + text(i.content())).toLowerCase(Locale.ROOT);
                    return Stream.of(terms).allMatch(text::contains);
                });
            }
            list = paged(s, p);
        }
        JsonArray array = new JsonArray();
        list.forEach(i -> array.add(toJson(i)));
        out.add("posts", array);
        if (term != null) {
            JsonObject parameters = new JsonObject();
            parameters.addProperty("term_name", term);
            out.add("request_parameters", parameters);
        }
        return out;
    }

    private static List<Item> paged(Stream<Item> s, Map<String, String> p) {
        return s.skip(Math.max(0, number(p.get("offset")))).limit(PAGE_SIZE).collect(Collectors.toList());
    }

    private Stream<Item> inCategory(Category c) {
        return ordered.stream().filter(i -> i.categories().contains(c.id()));
    }

    private Item item(int id) {
        return posts.containsKey(id) ? posts.get(id) : pages.get(id);
    }

    private Category category(int id) {
        return data.categories().stream().filter(c -> c.id() == id).findFirst().orElseThrow();
    }

    /** The post, page or category a site URL (with or without scheme) points at, or null. */
    private Object lookUp(String url, String host) {
        String rest = url.trim().replaceFirst("#.*", "").replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "");
        int cut = rest.replaceFirst("[/?].*", "").length();
        String urlHost = rest.substring(0, cut).replaceFirst("^www\\.", "");
        if (!urlHost.isEmpty() && host != null && !urlHost.equalsIgnoreCase(host.replaceFirst("^www\\.", ""))) {
            return null;
        }
        rest = rest.substring(cut);
        int q = rest.indexOf('?');
        Map<String, String> query = parse(q < 0 ? null : rest.substring(q + 1), StandardCharsets.UTF_8,
                new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
        return find(q < 0 ? rest : rest.substring(0, q), query);
    }

    /** Resolves ?p=N, ?page_id=N, ?cat=N or a permalink path. */
    private Object find(String path, Map<String, String> query) {
        if (query.containsKey("p")) {
            return item(number(query.get("p")));
        }
        if (query.containsKey("page_id")) {
            return pages.get(number(query.get("page_id")));
        }
        if (query.containsKey("cat")) {
            return data.categories().stream().filter(c -> c.id() == number(query.get("cat"))).findFirst().orElse(null);
        }
        String key = path.replaceAll("/{2,}", "/").replaceFirst("(.)/$", "$1").toLowerCase(Locale.ROOT);
        return byPath.get(key.isEmpty() ? "/" : key);
    }

    // ---- derived values ----

    private static String slug(String title) {
        // Unlike WordPress, which stores each slug, turns accented letters into plain ones and
        // makes a clashing slug unique with a numbered suffix, this derives the slug from the
        // title alone and turns every run of other characters into one hyphen. For example, "Café
        // au lait!" gives "caf-au-lait". Two posts with the same title on the same day thus share
        // a path, and the one later in the data file wins in byPath.
        return title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    /** Permalink path without trailing slash: /yyyy/MM/dd/slug for posts, /parent/slug for pages. */
    private String path(Item i) {
        if (pages.containsValue(i)) {
            return (i.parent() != 0 ? path(pages.get(i.parent())) : "") + "/" + slug(i.title());
        }
        return "/" + i.date().substring(0, 10).replace('-', '/') + "/" + slug(i.title());
    }

    private static String path(Category c) {
        return "/category/" + c.slug();
    }

    private static String text(String html) {
        return html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    /** The excerpt of the data file, else the text of the first paragraph. */
    private static String excerpt(Item i) {
        return i.excerpt() != null ? i.excerpt() : text(i.content().split("</p>")[0]);
    }

    private List<Comment> commentsOf(int postId) {
        return comments.stream().filter(c -> c.post() == postId).collect(Collectors.toList());
    }

    private static String formatDate(String stored, String pattern) {
        return LocalDateTime.parse(stored, STORED).format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH));
    }

    private JsonObject toJson(Item i) {
        boolean isPage = pages.containsValue(i);
        JsonObject o = new JsonObject();
        o.addProperty("post_id", i.id());
        o.addProperty("post_type", isPage ? "page" : "post");
        o.addProperty("title", i.title());
        o.addProperty("excerpt", excerpt(i));
        o.addProperty("custom1", i.custom1() != null ? i.custom1() : "");
        o.addProperty("date", i.date());
        o.add("author", gson.toJsonTree(data.authors().get(i.author())));
        o.addProperty("permalink", "{root}" + path(i) + "/");
        o.addProperty("comments-count", commentsOf(i.id()).size());
        o.addProperty("sticky", i.sticky());
        JsonArray categories = new JsonArray();
        if (!isPage) {
            for (int id : i.categories()) {
                JsonObject c = new JsonObject();
                c.addProperty("slug", category(id).slug());
                c.addProperty("cat_id", id);
                categories.add(c);
            }
        }
        o.add("categories", categories);
        JsonArray images = new JsonArray();
        if (i.image() != null) {
            JsonObject image = new JsonObject();
            String name = "{root}/wp-content/uploads/" + i.image();
            // WordPress makes each size from the real image, keeping its proportions and naming
            // the file after the result. Here every image gets the same fixed list, with the size
            // pasted before the extension: "a/photo.jpg" becomes
            // "{root}/wp-content/uploads/a/photo-150x150.jpg" for thumbnail, and full is given as
            // 1600 by 1067 whatever the image.
            for (Object[] size : SIZES) {
                image.add((String) size[0], size(name.replaceFirst("(\\.\\w+)$", "-" + size[1] + "x" + size[2] + "$1"),
                        (int) size[1], (int) size[2]));
            }
            image.add("full", size(name, 1600, 1067));
            images.add(image);
        }
        o.add("images", images);
        if (images.size() > 0) {
            o.add("featured_image", images.get(0));
        }
        o.add("videos", gson.toJsonTree(i.videos() != null ? i.videos() : List.of()));
        o.addProperty("content", isPage ? page(i) : article(i));
        return o;
    }

    private static JsonElement size(String url, int width, int height) {
        JsonObject o = new JsonObject();
        o.addProperty("url", url);
        o.addProperty("width", width);
        o.addProperty("height", height);
        return o;
    }

    // ---- menu ----

    protected JsonObject menu(String layout) {
        JsonObject menu = new JsonObject();
        menu.add("categories", gson.toJsonTree(data.categories()));
        menu.add("pages", pageList(0, layout));
        menu.add("urls", data.urls());
        return menu;
    }

    private JsonArray pageList(int parent, String layout) {
        JsonArray list = new JsonArray();
        for (Item page : data.pages()) {
            if (page.parent() == parent) {
                JsonObject o = new JsonObject();
                o.addProperty("id", page.id());
                o.addProperty("title", page.title());
                o.addProperty("link", "{root}" + path(page) + "/");
                o.addProperty("ml_link", "{root}" + layout + (layout.equals(V2) ? "/page/" : "/get_page.php")
                        + "?page_ID=" + page.id());
                o.addProperty("ml_image_url", "");
                JsonArray children = pageList(page.id(), layout);
                if (children.size() > 0) {
                    o.add("children", children);
                }
                list.add(o);
            }
        }
        return list;
    }

    // ---- HTML ----

    /** HTML-escapes text; # and % too. */
    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("#", "&num;").replace("%", "&percnt;");
    }

    private static String doc(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, "
                + "initial-scale=1\"><title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
    }

    private static String notFound() {
        return doc("Not found", "<h1>Not found</h1>");
    }

    private String article(Item i) {
        return i == null ? notFound() : doc(i.title(), "<h1>" + esc(i.title()) + "</h1><p class=\"byline\">"
                + esc(data.authors().get(i.author()).name()) + ", " + formatDate(i.date(), "MMMM d, yyyy") + "</p>"
                + i.content());
    }

    private static String page(Item i) {
        return i == null ? notFound() : doc(i.title(), "<h1>" + esc(i.title()) + "</h1>" + i.content());
    }

    private String archive(String title, List<Item> items) {
        StringBuilder b = new StringBuilder("<h1>").append(esc(title)).append("</h1><ul>");
        for (Item i : items) {
            b.append("<li><a href=\"{root}").append(path(i)).append("/\">").append(esc(i.title())).append("</a></li>");
        }
        return doc(title, b.append("</ul>").toString());
    }

    /** The approved comments of a post; the ml_comment marker only appears when there is at least one. */
    private String comments(int postId) {
        StringBuilder b = new StringBuilder();
        for (Comment c : commentsOf(postId)) {
            b.append("<div class=\"ml_comment\" id=\"comment-").append(c.id()).append("\"><b class=\"ml_comment_author\">")
                    .append(esc(c.author())).append("</b> <span class=\"ml_comment_date\">")
                    .append(formatDate(c.date(), "MMMM d, yyyy HH:mm")).append("</span><div class=\"ml_comment_content\"><p>")
                    .append(esc(c.text()).replace("\n", "<br>")).append("</p></div></div>");
        }
        return b.length() > 0 ? doc("Comments", b.toString()) : "<html><body></body></html>";
    }

    private void addComment(Map<String, String> p) {
        Item post = posts.get(number(p.get("comment_post_ID")));
        String author = blankToNull(p.get("author"));
        String email = blankToNull(p.get("email"));
        String text = blankToNull(p.get("comment"));
        if (post != null && author != null && email != null && text != null) {
            int id = comments.stream().mapToInt(Comment::id).max().orElse(0) + 1;
            comments.add(new Comment(id, post.id(), author, email, LocalDateTime.now().format(STORED), text));
        }
    }

    private String disqus(String shortname, String postId) {
        Item post = posts.get(number(postId));
        String name = shortname != null ? shortname.replaceAll("[^A-Za-z0-9-]", "") : "";
        return doc("Comments", "<div id=\"disqus_thread\"></div><script>var disqus_config = function () { "
                + "this.page.url = '" + (post != null ? "{root}" + path(post) + "/" : "") + "'; this.page.identifier = '"
                + (post != null ? post.id() : "") + "'; };</script><script src=\"https://" + name
                + ".disqus.com/embed.js\" async></script>");
    }

    public static void main(String[] args) throws InterruptedException {
        SiteServer site = new SiteServer(Integer.getInteger("site.port", 8089));
        site.start();
        System.out.println("Site stand-in at " + site.getRoot());
        Thread.currentThread().join();
    }
}
