// Stand-in for the data publisher client (com.fenvovel.datapublisher), which no registry serves.
// The upload server behind it cannot be had: this stand-in takes the files into a local folder.
package com.fenvovel.datapublisher;

import com.fenvovel.datapublisher.datatype.DataFile;
import com.fenvovel.datapublisher.datatype.DataLayer;
import com.fenvovel.datapublisher.datatype.ServiceStatus;
import com.fenvovel.datapublisher.datatype.SpaceData;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Publishes the files of spaces. The files of a space are copied to ROOT/SERVER/FOLDER/, the
 * space's folder as the device side reads a delta (see {@link #spaceFolder}), next to a
 * space.properties file with the space's times, version, tag and file types; ROOT is the system
 * property datapublisher.dir (default "published" in the working folder) and SERVER the server
 * name ("default" when none is given).
 */
public class DataPublisher {
    private final File root;

    public DataPublisher(String serverName) {
        String server = serverName == null || serverName.trim().isEmpty() ? "default"
                : serverName.trim().replaceAll("[^A-Za-z0-9._-]+", "_");
        this.root = new File(System.getProperty("datapublisher.dir", "published"), server);
    }

    public ServiceStatus publish(String applicationId, String signature, SpaceData spaceData, boolean overwrite) {
        return publish(applicationId, signature, new SpaceData[] {spaceData}, overwrite);
    }

    /** 200 when every file was taken, 401 without a signature, 409 when a file exists and overwrite is off, 500 on a failure. */
    public ServiceStatus publish(String applicationId, String signature, SpaceData[] spaceDatas, boolean overwrite) {
        if (signature == null || signature.isEmpty()) {
            return new ServiceStatus(401, "No application signature");
        }
        try {
            for (SpaceData space : spaceDatas) {
                File dir = new File(root, spaceFolder(space.getLayer(), space.getSpaceId().replaceAll("[\\\\/]+", "_")));
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    return new ServiceStatus(500, "Can't create " + dir);
                }
                StringBuilder types = new StringBuilder();
                for (DataFile f : space.getFiles()) {
                    File target = new File(dir, f.getFile().getName());
                    if (target.exists() && !overwrite) {
                        return new ServiceStatus(409, target + " exists");
                    }
                    Files.copy(f.getFile().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    types.append(f.getFile().getName()).append('=').append(f.getType()).append('\n');
                }
                try (Writer w = new OutputStreamWriter(new java.io.FileOutputStream(new File(dir, "space.properties")), StandardCharsets.UTF_8)) {
                    w.write("application=" + applicationId + "\n");
                    w.write("effective=" + space.getEffectiveTime() + "\n");
                    w.write("expire=" + space.getExpireTime() + "\n");
                    w.write("version=" + space.getVersion() + "\n");
                    w.write("tag=" + space.getTag() + "\n");
                    w.write(types.toString());
                }
            }
            return new ServiceStatus(200, "OK");
        } catch (IOException e) {
            return new ServiceStatus(500, e.getMessage());
        }
    }

    /**
     * The folder of a space <ISO3>_<STATE> as IncrementalEmulator reads it: poi/<ISO2>/<STATE>,
     * address/<iso2>/street/<state>, address/admin for an admin space; a space id of another form
     * stands under the layer folder as it is.
     */
    static String spaceFolder(DataLayer layer, String spaceId) {
        String[] parts = spaceId.split("_", 2);
        if (parts.length < 2) {
            return layer.name().toLowerCase(Locale.ROOT) + File.separator + spaceId;
        }
        String country = parts[0];
        for (String iso2 : Locale.getISOCountries()) {
            if (new Locale("", iso2).getISO3Country().equalsIgnoreCase(parts[0])) {
                country = iso2;
            }
        }
        if (layer == DataLayer.POI) {
            return String.join(File.separator, "poi", country.toUpperCase(Locale.ROOT), parts[1].toUpperCase(Locale.ROOT));
        }
        return parts[1].equalsIgnoreCase("admin") ? "address" + File.separator + "admin"
                : String.join(File.separator, "address", country.toLowerCase(Locale.ROOT), "street", parts[1].toLowerCase(Locale.ROOT));
    }
}
