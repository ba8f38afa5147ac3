package util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalderel.animation.paint.dto.MicroPaintDto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import service.AnimationService;
import status.ResponseStatus;

/** Reads .ffxml files (MicroPaintDto as JSON) and fetches them from the animation server. */
public final class AnimationFileWriter {

    private AnimationFileWriter() {
    }

    /** The animation in file, or null if it cannot be read. */
    public static MicroPaintDto read(File file) {
        try {
            return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .readValue(file, MicroPaintDto.class);
        } catch (Exception e) {
            System.err.println("cannot read " + file + ": " + e);
            return null;
        }
    }

    /** Fetches the server's .ffxml named ffxml into file, then hands callback what it reads (null on failure), on the FX thread. */
    public static void write(File file, String ffxml, Consumer<MicroPaintDto> callback) {
        AnimationService.fetchFfxml(ffxml, response -> {
            if (response == null || response.getStatus() != ResponseStatus.SUCCESS || response.getData() == null) {
                callback.accept(null);
                return;
            }
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                writer.write(response.getData());
            } catch (Exception e) {
                System.err.println("cannot write " + file + ": " + e);
                callback.accept(null);
                return;
            }
            callback.accept(read(file));
        });
    }
}
