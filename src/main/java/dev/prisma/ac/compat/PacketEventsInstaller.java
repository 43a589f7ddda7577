package dev.prisma.ac.compat;

import dev.prisma.ac.gui.Lang;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Locale;

/**
 * Scarica PacketEvents nella cartella dei plugin, dalla release su GitHub.
 *
 * <p>Il file si mette soltanto al suo posto: il server lo carica al prossimo avvio.
 *
 * <p>Due serrature: la versione, fissata qui, e l'impronta SHA-256 con la taglia del file della
 * release, controllate prima di scrivere su disco.
 */
public final class PacketEventsInstaller {

    /** La versione che si scarica. */
    public static final String VERSION = "2.14.0";

    /**
     * Built from VERSION, as URL is. Changing VERSION also needs new SHA256 and SIZE values, or
     * every download is rejected.
     */
    public static final String FILE_NAME = "packetevents-spigot-" + VERSION + ".jar";

    /** Dove si scarica: la release su GitHub. */
    static final String URL =
            "https://github.com/retrooper/packetevents/releases/download/v" + VERSION + "/" + FILE_NAME;

    /** L'impronta SHA-256 e la taglia del file della release. */
    static final String SHA256 = "060087c58ec268eae7dd0eb1f17ac3bea1eaadda1693414141ff64e506091bd7";
    /**
     * Exact length in bytes; verify rejects anything shorter or longer.
     */
    static final int SIZE = 5_723_413;

    private PacketEventsInstaller() {
    }

    /** Come si scarica; {@link #httpGet} e' quello vero. */
    public interface Fetcher {
        /**
         * Returns at most max bytes from url; install passes one more than SIZE. A fetcher other
         * than httpGet can stand in for the network.
         */
        byte[] get(String url, int max) throws IOException;
    }

    /**
     * Scarica e mette nella cartella dei plugin.
     *
     * @return una riga per l'utente, con la versione
     * @throws IOException se la cartella manca, il download fallisce o il file non e' quello della release
     */
    public static String install(File pluginsDir, Fetcher fetcher) throws IOException {
        if (pluginsDir == null || !pluginsDir.isDirectory())
            throw new IOException(Lang.t("cartella dei plugin non trovata", "plugins folder not found"));

        // Gia' presente, in qualunque versione: non si riscarica.
        File[] present = pluginsDir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).startsWith("packetevents")
                && n.toLowerCase(Locale.ROOT).endsWith(".jar"));
        // Any jar whose name starts with packetevents, in any case, counts, so an older or newer
        // copy also stops the download. If the folder cannot be listed, present is null and the
        // download goes ahead.
        if (present != null && present.length > 0)
            return Lang.t("in plugins/ c'e' gia' ", "plugins/ already contains ") + present[0].getName()
                    + Lang.t(" ma il server non l'ha caricato: guarda gli errori", " but the server did not load it: look for the errors")
                    + Lang.t(" di PacketEvents piu' su nel log (versione sbagliata per questo server?)",
                            " from PacketEvents further up in the log (wrong version for this server?)");

        // Un byte oltre la taglia attesa: un file piu' grande non passa il controllo.
        byte[] data = fetcher.get(URL, SIZE + 1);
        // verify runs before anything is written, so a rejected download leaves no file behind.
        verify(data);

        // Scritto in un file temporaneo, poi spostato col nome definitivo.
        File tmp = new File(pluginsDir, FILE_NAME + ".tmp");
        // A failed write leaves only the .tmp file, which the .jar filter above does not see, so
        // the next call tries again. REPLACE_EXISTING lets the move overwrite a file already under
        // the final name.
        Files.write(tmp.toPath(), data);
        Files.move(tmp.toPath(), new File(pluginsDir, FILE_NAME).toPath(),
                StandardCopyOption.REPLACE_EXISTING);

        return "PacketEvents " + VERSION
                + Lang.t(" scaricato da GitHub in plugins/", " downloaded from GitHub into plugins/")
                + FILE_NAME + Lang.t(" (impronta controllata)", " (fingerprint checked)");
    }

    /**
     * Rifiuta il file se taglia o impronta non sono quelle della release.
     */
    static void verify(byte[] data) throws IOException {
        // Length is checked before hashing; a null array is reported as 0 bytes.
        if (data == null || data.length != SIZE)
            throw new IOException(FILE_NAME + ": " + (data == null ? 0 : data.length)
                    + Lang.t(" byte invece di ", " bytes instead of ") + SIZE);
        String sha = sha256(data);
        // The comparison is case-sensitive, so SHA256 must be lowercase hex, as sha256 produces.
        if (!sha.equals(SHA256))
            throw new IOException(FILE_NAME + Lang.t(": impronta ", ": fingerprint ") + sha
                    + Lang.t(" diversa da quella della release ", " does not match the one of release ") + VERSION);
    }

    public static String sha256(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                // Two lowercase hex digits per byte, high half first, with the leading zero kept:
                // byte 0x0A gives "0a" and byte -1 gives "ff". 32 bytes give 64 characters.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Il {@code Fetcher} vero, su {@link HttpClient}: una risposta diversa da 200 e' un errore.
     */
    public static byte[] httpGet(String url, int max) throws IOException {
        // A new client per call; redirects are followed, except from HTTPS to HTTP.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .header("User-Agent", "PrismaAC")
                .GET()
                .build();
        try {
            HttpResponse<InputStream> response =
                    client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            // The body is closed on every path, including a non-200 answer.
            try (InputStream in = response.body()) {
                if (response.statusCode() != 200)
                    throw new IOException(Lang.t("GitHub ha risposto ", "GitHub answered ") + response.statusCode());
                // Reads up to max bytes or to the end of the stream, whichever comes first.
                return in.readNBytes(max); // oltre max non si legge
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag before turning the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException(Lang.t("download interrotto", "download interrupted"));
        } catch (IOException error) {
            // This catch also wraps the status error thrown above, so a 404 reads "download from
            // GitHub failed (GitHub answered 404)".
            String why = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
            throw new IOException(Lang.t("download da GitHub non riuscito (", "download from GitHub failed (") + why + ")", error);
        }
    }
}
