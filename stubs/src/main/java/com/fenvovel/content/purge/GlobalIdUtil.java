// Stand-in for com.fenvovel.content.purge.GlobalIdUtil, the maker's content-purge library that
// tells which products' data hold a global place id; no registry serves it. This stand-in reads
// that registry from the classpath resource content/purge/global-ids.txt: one line per run of ids,
// as the first id, the last id and the product keys whose data hold them (comma-separated),
// separated by tabs; lines starting with # are skipped. An id on no line names no product.
package com.fenvovel.content.purge;

import com.fenvovel.content.dns.GlobalNaming;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Global place id lookups. */
public final class GlobalIdUtil {

    private static final String RESOURCE = "content/purge/global-ids.txt";

    /** One entry per line of the resource, read once. */
    private static List<IdRun> runs;

    private GlobalIdUtil() {
    }

    /**
     * The product keys whose data hold the given global id; empty when none is known.
     */
    public static List<GlobalNaming.ProductKey> getProduct(int globalId) {
        List<GlobalNaming.ProductKey> products = new ArrayList<GlobalNaming.ProductKey>();
        for (IdRun run : load()) {
            if (globalId >= run.first && globalId <= run.last) {
                for (GlobalNaming.ProductKey product : run.products) {
                    if (!products.contains(product)) {
                        products.add(product);
                    }
                }
            }
        }
        return products;
    }

    private static synchronized List<IdRun> load() {
        if (runs != null) {
            return runs;
        }
        List<IdRun> loaded = new ArrayList<IdRun>();
        InputStream in = GlobalIdUtil.class.getClassLoader().getResourceAsStream(RESOURCE);
        if (in != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] parts = line.split("\t");
                    if (parts.length < 3) {
                        continue;
                    }
                    List<GlobalNaming.ProductKey> products = new ArrayList<GlobalNaming.ProductKey>();
                    for (String product : parts[2].split(",")) {
                        if (!product.trim().isEmpty()) {
                            products.add(GlobalNaming.ProductKey.valueOf(product.trim()));
                        }
                    }
                    loaded.add(new IdRun(Long.parseLong(parts[0].trim()), Long.parseLong(parts[1].trim()), products));
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + RESOURCE, e);
            }
        }
        runs = loaded;
        return runs;
    }

    private static final class IdRun {
        private final long first;
        private final long last;
        private final List<GlobalNaming.ProductKey> products;

        private IdRun(long first, long last, List<GlobalNaming.ProductKey> products) {
            this.first = first;
            this.last = last;
            this.products = products;
        }
    }
}
