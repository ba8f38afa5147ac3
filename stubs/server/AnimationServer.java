/*
 * Stands in for the animation server, which can't be had here. It answers every call of service.AnimationService
 * on this machine and keeps its data in a folder: items.json (the animations), animations/ (each one's .ffxml,
 * .png screenshot, exported .mp4 and, if someone puts it there, a <name>.help.mp4 teaching video listed as its
 * help) and files/ and music/ (uploaded pictures, voice files and music).
 * There are no accounts: everything saved here is the user's own (type 1); an item of another type can only be
 * written into items.json by hand. Video export turns the capture (a ZIP of PNG frames frame00000.png, … taken at
 * 10 frames per second) into an MP4 with jcodec; the voice and music are left out of the video, since no served
 * package mixes audio into MP4.
 *
 * Run: mvn -q compile exec:java -Dmain.class=server.AnimationServer
 *      [-Danimation.server.port=8080] [-Danimation.server.dir=<data folder>]
 * or in-process: AnimationServer.start(0, dir) then getPort() and stop().
 */
package server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import h.ResponseBean;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jcodec.api.awt.AWTSequenceEncoder;

import remote.AnimationItem;
import remote.PathCoordinate;
import status.ResponseStatus;

public final class AnimationServer {
    private static final int FPS = 10;
    private static final int TRACE_SIZE = 200;
    private static final String USER = System.getProperty("animation.server.user", System.getProperty("user.name", "me"));

    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final File dataDir;
    private final File itemsFile;
    private final List<AnimationItem> items = new ArrayList<>();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "animation-server");
        thread.setDaemon(true);
        return thread;
    });

    private AnimationServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.itemsFile = new File(dataDir, "items.json");
        for (String dir : new String[] {"animations", "files", "music"}) {
            new File(dataDir, dir).mkdirs();
        }
        if (itemsFile.exists()) {
            items.addAll(mapper.readValue(itemsFile, new TypeReference<List<AnimationItem>>() { }));
            for (AnimationItem item : items) {
                if (item.getId() == null) {
                    item.setId(nextId());
                }
            }
        }
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    public static AnimationServer start(int port, File dataDir) throws IOException {
        return new AnimationServer(port, dataDir);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(System.getProperty("animation.server.dir",
                new File(System.getProperty("java.io.tmpdir"), "animation-server").getPath()));
        AnimationServer server = start(Integer.getInteger("animation.server.port", 8080), dir);
        System.out.println("animation server on http://localhost:" + server.getPort() + ", data in " + dir.getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Object answer;
            try {
                answer = answer(exchange);
            } catch (Exception e) {
                answer = new ResponseBean<>(ResponseStatus.FAIL, String.valueOf(e.getMessage()), null);
            }
            if (answer instanceof File) {
                File file = (File) answer;
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                String name = file.getName().toLowerCase();
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png"
                        : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else {
                byte[] json = mapper.writeValueAsBytes(answer);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, json.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(json);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** A File to send as it is, or the ResponseBean to send as JSON. */
    private Object answer(HttpExchange exchange) throws Exception {
        Map<String, List<String>> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.computeIfAbsent(pair.substring(0, eq), k -> new ArrayList<>())
                        .add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String name = query.containsKey("name") ? query.get("name").get(0) : null;
        boolean post = "POST".equals(exchange.getRequestMethod());
        switch (exchange.getRequestURI().getPath()) {
            case "/animations":
                return ok(list());
            case "/animations/view":
            case "/animations/play":
                return count(Long.valueOf(query.get("id").get(0)));
            case "/animations/delete":
                return delete(name);
            case "/animations/save":
                return save(name, mapper.readValue(exchange.getRequestBody(), new TypeReference<Map<String, byte[]>>() { }));
            case "/ffxml":
                File ffxml = file("animations", name);
                return ffxml.isFile() ? ok(new String(Files.readAllBytes(ffxml.toPath()), StandardCharsets.UTF_8)) : fail("没有这个动画: " + name);
            case "/files":
            case "/music":
                File file = file(exchange.getRequestURI().getPath().substring(1), name);
                if (!post) {
                    return file.isFile() ? ok(Files.readAllBytes(file.toPath())) : fail("没有这个文件: " + name);
                }
                Files.copy(exchange.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return ok("已上传 " + name);
            case "/voice":
                File voice = file("files", name);
                Files.copy(exchange.getRequestBody(), voice.toPath(), StandardCopyOption.REPLACE_EXISTING);
                try (AudioInputStream in = AudioSystem.getAudioInputStream(voice)) {
                    double seconds = in.getFrameLength() / (double) in.getFormat().getFrameRate();
                    return in.getFrameLength() < 0 ? fail("无法确定声音长度") : ok(String.valueOf(Math.round(seconds * 100) / 100.0));
                }
            case "/trace":
                BufferedImage picture = ImageIO.read(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
                return picture == null ? fail("不是图片") : ok(trace(picture));
            case "/export":
                return export(name, exchange);
            case "/image":
            case "/download":
                return file("animations", name);
            default:
                return fail("unknown call " + exchange.getRequestURI().getPath());
        }
    }

    private static ResponseBean<Object> ok(Object data) {
        return new ResponseBean<>(ResponseStatus.SUCCESS, "", data);
    }

    private static ResponseBean<Object> fail(String message) {
        return new ResponseBean<>(ResponseStatus.FAIL, message, null);
    }

    /** The file name in folder dir, refusing anything but a plain file name. */
    private File file(String dir, String name) {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..") || !new File(name).getName().equals(name)) {
            throw new IllegalArgumentException("bad name: " + name);
        }
        return new File(new File(dataDir, dir), name);
    }

    private static String baseName(String name) {
        return name != null && name.endsWith(".ffxml") ? name.substring(0, name.length() - ".ffxml".length()) : name;
    }

    private AnimationItem find(String name) {
        return items.stream().filter(item -> item.getName().equals(baseName(name))).findFirst().orElse(null);
    }

    private long nextId() {
        return items.stream().filter(item -> item.getId() != null).mapToLong(AnimationItem::getId).max().orElse(0) + 1;
    }

    private void persist() throws IOException {
        mapper.writerWithDefaultPrettyPrinter().writeValue(itemsFile, items);
    }

    private List<AnimationItem> list() {
        synchronized (items) {
            List<AnimationItem> list = new ArrayList<>();
            for (AnimationItem stored : items) {
                AnimationItem item = mapper.convertValue(stored, AnimationItem.class);
                list.add(0, item);
                if ((item.getHelp() == null || item.getHelp().isEmpty()) && file("animations", item.getName() + ".help.mp4").isFile()) {
                    item.setHelp(item.getName() + ".help.mp4");
                }
            }
            return list;
        }
    }

    private ResponseBean<Object> count(long id) throws IOException {
        synchronized (items) {
            for (AnimationItem item : items) {
                if (item.getId() == id) {
                    item.setViewNum(item.getViewNum() + 1);
                    persist();
                    return ok(String.valueOf(item.getViewNum()));
                }
            }
            return fail("没有这个动画: " + id);
        }
    }

    private ResponseBean<Object> delete(String name) throws IOException {
        synchronized (items) {
            AnimationItem item = find(name);
            if (item == null) {
                return fail("没有这个动画: " + name);
            }
            if (item.getType() != 1) {
                return fail("不能删除别人的动画");
            }
            items.remove(item);
            persist();
            for (String fileName : new String[] {item.getFfxml(), item.getScreenshot(), item.getVideo()}) {
                if (fileName != null && !fileName.isEmpty()) {
                    file("animations", fileName).delete();
                }
            }
            return ok("1");
        }
    }

    private ResponseBean<Object> save(String requestedName, Map<String, byte[]> body) throws IOException {
        String name = baseName(requestedName);
        if (body.get("ffxml") == null) {
            return fail("没有动画内容");
        }
        synchronized (items) {
            AnimationItem item = find(name);
            if (item != null && item.getType() != 1) {
                return fail("这个名字已是别人的动画: " + name);
            }
            if (item == null) {
                item = new AnimationItem();
                item.setId(nextId());
                item.setName(name);
                item.setUsername(USER);
                item.setType(1);
                items.add(item);
            }
            Files.write(file("animations", name + ".ffxml").toPath(), body.get("ffxml"));
            item.setFfxml(name + ".ffxml");
            if (body.get("screenshot") != null) {
                Files.write(file("animations", name + ".png").toPath(), body.get("screenshot"));
                item.setScreenshot(name + ".png");
            }
            item.setCreatetime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            persist();
            return ok(String.valueOf(item.getId()));
        }
    }

    /** Dark pixels walked into paths, on the picture shrunk to at most TRACE_SIZE (a cell is dark if a line could cross it). */
    private static List<PathCoordinate> trace(BufferedImage picture) {
        int scale = Math.max(1, (Math.max(picture.getWidth(), picture.getHeight()) + TRACE_SIZE - 1) / TRACE_SIZE);
        int w = (picture.getWidth() + scale - 1) / scale;
        int h = (picture.getHeight() + scale - 1) / scale;
        int[][] darkPixels = new int[h][w];
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                int argb = picture.getRGB(x, y);
                int luminance = (299 * ((argb >> 16) & 255) + 587 * ((argb >> 8) & 255) + 114 * (argb & 255)) / 1000;
                if ((argb >>> 24) >= 128 && luminance < 128) {
                    darkPixels[y / scale][x / scale]++;
                }
            }
        }
        boolean[][] dark = new boolean[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                dark[y][x] = darkPixels[y][x] >= Math.max(1, scale / 2);
            }
        }
        // neighbours in turning order, tried from the current direction outwards so that lines are followed straight
        int[][] steps = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
        int[] tries = {0, 1, 7, 2, 6, 3, 5, 4};
        List<PathCoordinate> coordinates = new ArrayList<>();
        for (int startY = 0; startY < h; startY++) {
            for (int startX = 0; startX < w; startX++) {
                if (!dark[startY][startX]) {
                    continue;
                }
                int x = startX, y = startY, direction = -1;
                dark[y][x] = false;
                coordinates.add(new PathCoordinate(x * scale, y * scale, 0));
                while (true) {
                    int next = -1;
                    for (int t : tries) {
                        int d = ((direction < 0 ? 0 : direction) + t) % 8;
                        int nx = x + steps[d][0], ny = y + steps[d][1];
                        if (nx >= 0 && ny >= 0 && nx < w && ny < h && dark[ny][nx]) {
                            next = d;
                            break;
                        }
                    }
                    if (next < 0) {
                        if (direction >= 0) {
                            coordinates.add(new PathCoordinate(x * scale, y * scale, 1));
                        } else {
                            coordinates.remove(coordinates.size() - 1); // a lone dot is no line
                        }
                        break;
                    }
                    if (direction >= 0 && next != direction) {
                        coordinates.add(new PathCoordinate(x * scale, y * scale, 1));
                    }
                    direction = next;
                    x += steps[next][0];
                    y += steps[next][1];
                    dark[y][x] = false;
                }
            }
        }
        return coordinates;
    }

    /** The capture (ZIP of PNG frames) of the user's own animation name made into animations/<name>.mp4. */
    private ResponseBean<Object> export(String name, HttpExchange exchange) throws IOException {
        AnimationItem item;
        synchronized (items) {
            item = find(name);
        }
        if (item == null) {
            return fail("动画还没有保存到服务器: " + name);
        }
        if (item.getType() != 1) {
            return ok("-1");
        }
        File capture = File.createTempFile("capture", ".zip", dataDir);
        File video = File.createTempFile("video", ".mp4", dataDir);
        try {
            Files.copy(exchange.getRequestBody(), capture.toPath(), StandardCopyOption.REPLACE_EXISTING);
            int frames = 0;
            try (ZipFile zip = new ZipFile(capture)) {
                List<ZipEntry> entries = new ArrayList<>(Collections.list(zip.entries()));
                entries.removeIf(entry -> entry.isDirectory() || !entry.getName().toLowerCase().endsWith(".png"));
                entries.sort(Comparator.comparing(ZipEntry::getName));
                AWTSequenceEncoder encoder = null;
                BufferedImage frame = null;
                for (ZipEntry entry : entries) {
                    BufferedImage image = ImageIO.read(zip.getInputStream(entry));
                    if (image == null) {
                        continue;
                    }
                    if (encoder == null) {
                        // the encoder wants an even width and height: the first frame's, cropped; later frames are fitted to it
                        frame = new BufferedImage(Math.max(2, image.getWidth() & ~1), Math.max(2, image.getHeight() & ~1), BufferedImage.TYPE_3BYTE_BGR);
                        encoder = AWTSequenceEncoder.createSequenceEncoder(video, FPS);
                    }
                    Graphics2D g = frame.createGraphics();
                    g.setColor(Color.WHITE);
                    g.fillRect(0, 0, frame.getWidth(), frame.getHeight());
                    g.drawImage(image, 0, 0, null);
                    g.dispose();
                    encoder.encodeImage(frame);
                    frames++;
                }
                if (encoder != null) {
                    encoder.finish();
                }
            }
            if (frames == 0) {
                return fail("录制文件里没有画面");
            }
            synchronized (items) {
                Files.move(video.toPath(), file("animations", item.getName() + ".mp4").toPath(), StandardCopyOption.REPLACE_EXISTING);
                item.setVideo(item.getName() + ".mp4");
                persist();
            }
            return ok("1");
        } finally {
            capture.delete();
            video.delete();
        }
    }
}
