package dev.prisma.ac.ml;

import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.platform.YamlConfigView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/** Logistic-regression weights with built-in score + top feature explanation. */
public final class AimModel {

    public static final String RESOURCE = "model.yml";

    private double[] weights;
    private double[] featureMean;
    private double[] featureStd;
    private double bias;
    private boolean loaded;

    /**
     * Reads weights, means and stds from the file; any read error or size
     * mismatch is logged and leaves the model unloaded.
     */
    public void load(File file, Logger logger) {
        // Cleared first so a failed reload turns the check off even after an earlier successful
        // load. The old arrays stay in place, but isLoaded reports false.
        loaded = false;
        if (!file.exists()) {
            logger.info(Lang.t("Nessun model.yml: il check 'model' resta spento. ",
                    "No model.yml: the 'model' check stays off. ")
                    + Lang.t("Registra con /prisma record e addestra con tools/train_model.py",
                             "Record with /prisma record and train with tools/train_model.py"));
            return;
        }
        YamlConfigView view;
        try (Reader reader = new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8)) {
            view = YamlConfigView.load(reader);
        } catch (Exception e) {
            logger.warning("model.yml: " + e);
            return;
        }
        // Entries that do not parse are dropped. One bad number makes the list shorter than
        // FEATURES, so the file is rejected instead of shifting later weights onto the wrong
        // features.
        List<Double> weightList = doubles(view.getStringList("weights"));
        List<Double> meanList = doubles(view.getStringList("mean"));
        List<Double> stdList = doubles(view.getStringList("std"));
        int n = FeatureExtractor.FEATURES;
        // All three lists must have exactly FeatureExtractor.FEATURES entries, because logit and
        // explain index them in step with the extracted vector.
        if (weightList.size() != n || meanList.size() != n || stdList.size() != n) {
            logger.warning(Lang.t("model.yml non combacia con l'estrattore (",
                    "model.yml does not match the extractor (")
                    + weightList.size() + Lang.t(" pesi, ne servono ", " weights, expected ")
                    + n + Lang.t("). Il check 'model' resta spento.",
                            "). The 'model' check stays off."));
            return;
        }
        weights = toArray(weightList);
        featureMean = toArray(meanList);
        featureStd = toArray(stdList);
        // A missing bias counts as 0. A vector equal to the means then scores exactly 0.5.
        bias = view.getDouble("bias", 0.0);
        loaded = true;
        logger.info(Lang.t("Modello caricato, addestrato su ", "Model loaded, trained on ")
                + view.getInt("samples", 0) + Lang.t(" blocchi.", " blocks.")
                + (isBundled(file) ? Lang.t(
                        " E' il modello di partenza del jar, addestrato su un solo giocatore"
                                + " onesto: meglio riaddestrarlo sui tuoi giocatori con"
                                + " /prisma record e tools/train_model.py.",
                        " It is the starting model from the jar, trained on one honest"
                                + " player only: better retrain it on your players with"
                                + " /prisma record and tools/train_model.py.") : ""));
    }

    /**
     * Puts the model shipped in the jar into the data folder when none is
     * there yet. Never overwrites: a trained model is worth far more than
     * any default.
     *
     * @return true when the file was written this call
     */
    public static boolean installDefault(File folder, Logger logger) {
        File target = new File(folder, RESOURCE);
        // An existing file is never overwritten, whether it is trained or not.
        if (target.exists()) return false;
        try (InputStream in = AimModel.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            // If the jar has no bundled model, nothing is written and nothing is logged.
            if (in == null) return false;
            if (!folder.isDirectory() && !folder.mkdirs()) {
                logger.warning("model.yml: cannot create " + folder);
                return false;
            }
            // With no copy options, this throws if the target appeared after the exists check. The
            // catch below logs it and returns false.
            Files.copy(in, target.toPath());
            return true;
        } catch (Exception e) {
            logger.warning("model.yml: " + e);
            return false;
        }
    }

    /**
     * Whether the file in the data folder is still byte-for-byte the one from
     * the jar. It lets {@link #load} admit what these weights were learned from.
     */
    static boolean isBundled(File file) {
        try (InputStream in = AimModel.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            // A missing resource or an unreadable file both count as not bundled.
            return in != null && Arrays.equals(in.readAllBytes(),
                    Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return false;
        }
    }

    private static List<Double> doubles(List<String> strings) {
        List<Double> out = new ArrayList<>(strings.size());
        for (String s : strings) {
            try {
                out.add(Double.parseDouble(s));
            } catch (NumberFormatException ignored) {
                // skipped: the size check in load catches the short list
            }
        }
        return out;
    }

    private double[] toArray(List<Double> list) {
        double[] a = new double[list.size()];
        for (int i = 0; i < list.size(); i++) a[i] = list.get(i);
        return a;
    }

    /** Linear term before the sigmoid: bias + sum over w_i*(x_i-mean_i)/std_i. */
    public double logit(double[] x) {
        // Only valid after a successful load. x needs at least FEATURES entries, in NAMES order.
        double z = bias;
        for (int i = 0; i < weights.length; i++) {
            // A std of zero or less is treated as 1, so a feature that was constant in training is
            // only centred and never divided by zero.
            double std = featureStd[i] <= 0 ? 1.0 : featureStd[i];
            double scaled = (x[i] - featureMean[i]) / std;
            z += weights[i] * scaled;
        }
        return z;
    }

    /** Probability of "cheater", 0..1. */
    public double score(double[] x) {
        // Example: logit 0 gives 0.5, logit 2 gives about 0.881, logit -2 gives about 0.119.
        return 1.0D / (1.0D + Math.exp(-logit(x)));
    }

    /** "std=0.412" = the strongest feature that pushes toward cheating. */
    public String explain(double[] x) {
        int arg = 0;
        // Starting at 0 means only positive contributions qualify. When none push toward cheating,
        // the answer falls back to feature 0 ("mean").
        double best = 0.0D;
        for (int i = 0; i < weights.length; i++) {
            double std = featureStd[i] <= 0 ? 1.0 : featureStd[i];
            double contribution = weights[i] * ((x[i] - featureMean[i]) / std);
            if (contribution > best) {
                best = contribution;
                arg = i;
            }
        }
        // Rounded to thousandths: 0.41237 is shown as 0.412.
        double value = Math.round(x[arg] * 1000.0D) / 1000.0D;
        return FeatureExtractor.NAMES[arg] + "=" + value;
    }

    public boolean isLoaded() {
        return loaded;
    }
}
