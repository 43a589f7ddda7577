/*
 * Reads a binary LSTM classifier from a stream and scores a pair of yaw/pitch sequences with it.
 * The private constructor checks and parses, in file order, the header, three embedding vectors,
 * one forward and optionally one backward Lstm per layer, the attention and head vectors and an
 * optional threshold, and rejects any size or mode mismatch; load then refuses trailing bytes.
 * probability builds per-step input rows in prepare and feeds them through the layers in order.
 * Each layer's output becomes the next layer's input, with forward and backward rows joined when
 * bidirectional. The time axis is then reduced in pool, and the head's logit goes through a
 * sigmoid. Weights are fixed after loading, and scoring keeps its working state in local arrays.
 */
package dev.prisma.ac.ml.rnn;

import dev.prisma.ac.gui.Lang;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Rete aim di MX: LSTM a uno o piu' strati, eventualmente bidirezionale,
 * con ingresso a embedding o statistico e pooling finale configurabile.
 */
public final class RnnModel {

    public static final String RESOURCE = "/ml/mx-aim-rnn.dat";

    /**
     * The stream must begin with these two ints, read big-endian by DataInputStream.
     */
    private static final int MAGIC = 0x524E4E36;
    private static final int VERSION = 6;

    /**
     * Input mode codes stored in the header; the hybrid code chooses between the other two paths
     * on each call, based on sequence length (see prepare).
     */
    private static final int INPUT_RAW = 0;
    private static final int INPUT_STAT = 1;
    private static final int INPUT_HYBRID = 2;

    /**
     * Pooling mode codes; the constructor admits only 0 to 3, and pool handles code 3 in its
     * default branch.
     */
    private static final int POOL_LAST = 0;
    private static final int POOL_MEAN = 1;
    private static final int POOL_MAX = 2;
    private static final int POOL_ATTENTION = 3;

    private final int inputSize;
    private final int hidden;
    private final int inputMode;
    private final int poolMode;

    /**
     * Raw-path embedding: each step's row is vy*embYaw + vp*embPitch + embBias, with every array
     * inputSize long.
     */
    private final double[] embYaw, embPitch, embBias;

    /**
     * One cell per layer; backward is null for a unidirectional model, and probability tests that
     * null to decide whether to join directions.
     */
    private final Lstm[] forward;
    private final Lstm[] backward;

    /**
     * Read for every pooling mode, but only the attention branch of pool uses them.
     */
    private final double[] attnW;
    private final double attnB;

    private final double[] headV;
    private final double headB;

    /**
     * Clamped to [0,1] at load; this class only exposes it through getThreshold.
     */
    private final double threshold;
    /**
     * Total count of weights read, used for the load message.
     */
    private final int parameters;

    private RnnModel(DataInputStream in) throws IOException {
        // The || short-circuits, so on a wrong magic the version int is not consumed.
        if (in.readInt() != MAGIC || in.readInt() != VERSION) {
            throw new IOException(Lang.t("non e' un modello RNN v6 di MX", "not an MX RNN v6 model"));
        }

        this.inputSize = in.readInt();
        this.hidden = in.readInt();
        int layers = in.readInt();
        boolean bidirectional = in.readBoolean();
        // Bounds keep allocations limited: at hidden 1024 each recurrent gate matrix holds
        // 1,048,576 doubles.
        if (inputSize != 16 || hidden < 1 || hidden > 1024 || layers < 1 || layers > 8) {
            throw new IOException(Lang.t("architettura inattesa: in=", "unexpected architecture: in=")
                    + inputSize + " hidden=" + hidden + Lang.t(" strati=", " layers=") + layers);
        }
        this.inputMode = in.readInt();
        this.poolMode = in.readInt();
        if (inputMode < INPUT_RAW || inputMode > INPUT_HYBRID || poolMode < POOL_LAST || poolMode > POOL_ATTENTION) {
            throw new IOException(Lang.t("modalita' sconosciuta: ingresso=", "unknown mode: input=")
                    + inputMode + " pooling=" + poolMode);
        }

        // campi dell'intestazione letti e ignorati: non servono all'inferenza
        for (int i = 0; i < 6; i++) {
            in.readDouble();
        }
        // With the six doubles above, these skipped reads consume 68 bytes (48 + 4 + 8 + 8), and
        // the order must match the file exactly or every later read shifts.
        in.readInt();
        in.readLong();
        in.readLong();

        embYaw = array(in, inputSize);
        embPitch = array(in, inputSize);
        embBias = array(in, inputSize);

        // The encoder block repeats the layer count and direction flag, and any disagreement with
        // the header aborts the load.
        int encLayers = in.readInt();
        if (encLayers != layers || in.readBoolean() != bidirectional) {
            throw new IOException(Lang.t("encoder incoerente con l'intestazione", "encoder inconsistent with the header"));
        }
        this.forward = new Lstm[layers];
        this.backward = bidirectional ? new Lstm[layers] : null;
        // Starts with the three embedding arrays, 3 * 16 = 48 weights.
        int count = 3 * inputSize;
        for (int l = 0; l < layers; l++) {
            // Layer 0 reads the 16-wide input rows, and deeper layers read the previous output;
            // with hidden 32 that is 64 wide when bidirectional and 32 otherwise.
            int in0 = (l == 0) ? inputSize : (bidirectional ? hidden * 2 : hidden);
            forward[l] = new Lstm(in, in0, hidden);
            count += forward[l].parameters();
            if (bidirectional) {
                // The backward cell follows the forward cell of the same layer, so the file
                // interleaves the two directions layer by layer.
                backward[l] = new Lstm(in, in0, hidden);
                count += backward[l].parameters();
            }
        }

        // Width of the final hidden rows, which is also the length of the vector pool returns, so
        // attnW and headV must match it.
        int out = bidirectional ? hidden * 2 : hidden;
        this.attnW = array(in, out);
        this.attnB = in.readDouble();
        this.headV = array(in, out);
        this.headB = in.readDouble();
        // A missing threshold becomes 0.60; out-of-range values are clamped, so 1.3 gives 1.0 and
        // -0.2 gives 0.0.
        this.threshold = Math.max(0.0, Math.min(1.0, tryReadDouble(in, 0.60)));
        // Adds attnW, headV and the two biases. With hidden 32, one unidirectional layer: 48 +
        // 6336 + 64 + 2 = 6450.
        this.parameters = count + 2 * out + 2;
    }

    /**
     * Closing the DataInputStream also closes the given stream. Because the threshold is optional,
     * a file that ends right after headB still loads, but a single byte beyond the threshold
     * fails.
     */
    public static RnnModel load(InputStream stream) throws IOException {
        if (stream == null) {
            throw new IOException(Lang.t("file del modello mancante", "model file missing"));
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(stream))) {
            RnnModel model = new RnnModel(in);
            if (in.read() != -1) {
                throw new IOException(Lang.t("dati in piu' in coda al modello", "extra data at the end of the model"));
            }
            return model;
        }
    }

    public static RnnModel loadBundled() throws IOException {
        // getResourceAsStream returns null when the resource is absent, which load turns into a
        // 'model file missing' IOException.
        return load(RnnModel.class.getResourceAsStream(RESOURCE));
    }

    // la soglia e' facoltativa: se il file finisce prima si usa il valore di default
    private static double tryReadDouble(DataInputStream in, double def) throws IOException {
        try {
            return in.readDouble();
        } catch (EOFException ignored) {
            return def;
        }
    }

    /**
     * Reads a length prefix that must equal expected, so a bad prefix fails before anything is
     * allocated; every value must also be finite.
     */
    private static double[] array(DataInputStream in, int expected) throws IOException {
        int n = in.readInt();
        if (n != expected) {
            throw new IOException(Lang.t("vettore di ", "vector of ") + n + Lang.t(" pesi, attesi ", " weights, expected ") + expected);
        }
        double[] a = new double[n];
        for (int i = 0; i < n; i++) {
            a[i] = in.readDouble();
            if (Double.isNaN(a[i]) || Double.isInfinite(a[i])) {
                throw new IOException(Lang.t("peso non valido", "invalid weight"));
            }
        }
        return a;
    }

    public double getThreshold() {
        return threshold;
    }

    public int getParameters() {
        return parameters;
    }

    /**
     * Probabilita in [0,1] data dalla rete per la sequenza {@code yaw}/{@code pitch}.
     * Restituisce 0 con meno di due campioni e 0.5 se la sequenza preparata
     * e' troppo corta.
     */
    public double probability(double[] yaw, double[] pitch) {
        // Only the shorter array's length is used, so extra entries in the longer one are ignored.
        int length = Math.min(yaw.length, pitch.length);
        if (length < 2) {
            return 0.0;
        }
        RnnFeatures.Sequence seq = prepare(yaw, pitch, length);
        // Only the statistical path can trigger this, since the raw path always yields exactly
        // length rows.
        if (seq.x.length < 2) {
            return 0.5;
        }

        double[][] h = seq.x;
        // Layers run strictly in order, and h is replaced by each layer's output.
        for (int l = 0; l < forward.length; l++) {
            double[][] f = forward[l].run(h, false);
            if (backward == null) {
                h = f;
            } else {
                double[][] b = backward[l].run(h, true);
                // Forward values fill indices 0 to hidden-1 and backward values fill hidden to
                // 2*hidden-1, the layout the next layer's w and the final attnW and headV are
                // indexed by.
                double[][] joined = new double[f.length][hidden * 2];
                for (int t = 0; t < f.length; t++) {
                    System.arraycopy(f[t], 0, joined[t], 0, hidden);
                    System.arraycopy(b[t], 0, joined[t], hidden, hidden);
                }
                h = joined;
            }
        }
        double[] pooled = pool(h, seq.mask);
        double logit = headB;
        for (int i = 0; i < headV.length; i++) {
            logit += pooled[i] * headV[i];
        }
        // Clamping to ±500 keeps Math.exp finite; a logit of 0 gives 0.5 and a logit of 2 gives
        // about 0.881.
        logit = Math.max(-500.0, Math.min(500.0, logit));
        return 1.0 / (1.0 + Math.exp(-logit));
    }

    /**
     * Scala {@code yaw} e {@code pitch} perche' l'ampiezza media del movimento
     * valga {@code target}. Con {@code target <= 0} non tocca nulla e restituisce
     * true; restituisce false se l'ampiezza media e' sotto 0.05.
     */
    public static boolean normalize(double[] yaw, double[] pitch, double target) {
        // Scales the arrays in place. For example, steps (3,4) and (0,0) give a mean of 2.5, and
        // with target 5 the factor is k = 2, giving (6,8) and (0,0).
        if (target <= 0.0) {
            return true;
        }
        int n = Math.min(yaw.length, pitch.length);
        double sum = 0.0;
        for (int i = 0; i < n; i++) {
            sum += Math.hypot(yaw[i], pitch[i]);
        }
        // Math.max(1, n) avoids division by zero on empty input, where the mean of 0 then returns
        // false.
        double mean = sum / Math.max(1, n);
        if (mean < 0.05) {
            return false;
        }
        double k = target / mean;
        for (int i = 0; i < n; i++) {
            yaw[i] *= k;
            pitch[i] *= k;
        }
        return true;
    }

    private dev.prisma.ac.ml.rnn.RnnFeatures.Sequence prepare(double[] yaw, double[] pitch, int length) {
        // modalita' ibrida: ingresso statistico solo con almeno 40 campioni,
        // altrimenti embedding grezzo
        boolean stat = inputMode == INPUT_STAT
                || (inputMode == INPUT_HYBRID && length >= 40);
        if (stat) {
            return dev.prisma.ac.ml.rnn.RnnFeatures.statistical(yaw, pitch, length);
        }
        double[][] x = new double[length][inputSize];
        double[] mask = new double[length];
        for (int t = 0; t < length; t++) {
            // tanh(v/100) squashes each delta into (-1,1), so 100 gives about 0.762 and 10 gives
            // about 0.0997, before the pair is spread over all inputSize slots.
            double vy = Math.tanh(yaw[t] / 100.0);
            double vp = Math.tanh(pitch[t] / 100.0);
            for (int i = 0; i < inputSize; i++) {
                x[t][i] = vy * embYaw[i] + vp * embPitch[i] + embBias[i];
            }
            // The raw path marks every step as valid.
            mask[t] = 1.0;
        }
        return new dev.prisma.ac.ml.rnn.RnnFeatures.Sequence(x, mask);
    }

    /**
     * Takes its width from h[0], so it needs at least one row, which probability guarantees; a
     * step counts as valid when its mask is above 0.5.
     */
    private double[] pool(double[][] h, double[] mask) {
        int size = h[0].length;
        int steps = h.length;
        double[] pooled = new double[size];
        switch (poolMode) {
            case POOL_LAST:
                int last = -1;
                for (int t = steps - 1; t >= 0; t--) {
                    if (mask[t] > 0.5) { last = t; break; }
                }
                // If no step is valid, the last row is used anyway.
                System.arraycopy(h[last < 0 ? steps - 1 : last], 0, pooled, 0, size);
                return pooled;
            case POOL_MEAN:
                double count = 0.0;
                for (int t = 0; t < steps; t++) {
                    if (mask[t] > 0.5) {
                        for (int i = 0; i < size; i++) pooled[i] += h[t][i];
                        count++;
                    }
                }
                // With every step masked, the result stays the zero vector.
                if (count > 0) {
                    for (int i = 0; i < size; i++) pooled[i] /= count;
                }
                return pooled;
            case POOL_MAX:
                Arrays.fill(pooled, Double.NEGATIVE_INFINITY);
                for (int t = 0; t < steps; t++) {
                    if (mask[t] <= 0.5) {
                        continue;
                    }
                    for (int i = 0; i < size; i++) {
                        if (h[t][i] > pooled[i]) {
                            pooled[i] = h[t][i];
                        }
                    }
                }
                // Components never updated because every step was masked would stay at -infinity,
                // so they are reset to 0.
                for (int i = 0; i < size; i++) {
                    if (Double.isInfinite(pooled[i])) {
                        pooled[i] = 0.0;
                    }
                }
                return pooled;
            default:
                // Masked steps get score -infinity and weight 0. Subtracting max before exp keeps
                // the softmax stable: scores 1 and 3 give weights of about 0.119 and 0.881, and
                // the 1e-10 keeps an all-masked sum of 0 from dividing by zero.
                double[] scores = new double[steps];
                double max = Double.NEGATIVE_INFINITY;
                for (int t = 0; t < steps; t++) {
                    if (mask[t] <= 0.5) {
                        scores[t] = Double.NEGATIVE_INFINITY;
                        continue;
                    }
                    double s = attnB;
                    for (int i = 0; i < size; i++) {
                        s += h[t][i] * attnW[i];
                    }
                    scores[t] = s;
                    if (s > max) {
                        max = s;
                    }
                }
                double sum = 0.0;
                double[] a = new double[steps];
                for (int t = 0; t < steps; t++) {
                    if (mask[t] <= 0.5) {
                        continue;
                    }
                    a[t] = Math.exp(scores[t] - max);
                    sum += a[t];
                }
                double inv = 1.0 / (sum + 1e-10);
                for (int t = 0; t < steps; t++) {
                    a[t] *= inv;
                }
                for (int t = 0; t < steps; t++) {
                    if (a[t] == 0.0) {
                        continue;
                    }
                    for (int i = 0; i < size; i++) {
                        pooled[i] += a[t] * h[t][i];
                    }
                }
                return pooled;
        }
    }

    /**
     * Reads, in fixed order, four input matrices (hidden x in, row-major), four recurrent matrices
     * (hidden x hidden), four bias vectors, then the layer-norm gamma and beta. run uses gate 0 as
     * forget, 1 as input, 2 as the tanh candidate and 3 as output.
     */
    private static final class Lstm {
        private final int in, hidden;
        private final double[][] w = new double[4][];
        private final double[][] u = new double[4][];
        private final double[][] b = new double[4][];
        private final double[] gamma, beta;

        Lstm(DataInputStream stream, int in, int hidden) throws IOException {
            this.in = in;
            this.hidden = hidden;
            for (int g = 0; g < 4; g++) {
                w[g] = array(stream, hidden * in);
            }
            for (int g = 0; g < 4; g++) {
                u[g] = array(stream, hidden * hidden);
            }
            for (int g = 0; g < 4; g++) {
                b[g] = array(stream, hidden);
            }
            gamma = array(stream, hidden);
            beta = array(stream, hidden);
        }

        int parameters() {
            // With in 16 and hidden 32: 4 * (512 + 1024 + 32) + 64 = 6336.
            return 4 * (hidden * in + hidden * hidden + hidden) + 2 * hidden;
        }

        /**
         * h and c start at zero on each call; in reverse, steps are walked from last to first, but
         * each output is stored at its own time index, so both directions stay aligned.
         */
        double[][] run(double[][] x, boolean reverse) {
            int steps = x.length;
            double[][] out = new double[steps][];
            double[] h = new double[hidden];
            double[] c = new double[hidden];
            double[] f = new double[hidden];
            double[] i = new double[hidden];
            double[] g = new double[hidden];
            double[] o = new double[hidden];
            double[] pre = new double[hidden];
            for (int s = 0; s < steps; s++) {
                int t = reverse ? (steps - 1 - s) : s;
                // All four gates read the previous h, so they must be computed before h is
                // overwritten at the end of the step.
                gate(x[t], h, 0, f, false);
                gate(x[t], h, 1, i, false);
                gate(x[t], h, 2, g, true);
                gate(x[t], h, 3, o, false);
                for (int k = 0; k < hidden; k++) {
                    c[k] = f[k] * c[k] + i[k] * g[k];
                    pre[k] = o[k] * Math.tanh(c[k]);
                }
                // l'uscita normalizzata fa anche da stato nascosto per il passo seguente
                double[] n = layerNorm(pre);
                out[t] = n;
                System.arraycopy(n, 0, h, 0, hidden);
            }
            return out;
        }

        private void gate(double[] x, double[] h, int which, double[] out, boolean tanh) {
            double[] wg = w[which], ug = u[which], bg = b[which];
            for (int n = 0; n < hidden; n++) {
                double sum = bg[n];
                // Row n of the row-major matrix starts at n*in, and likewise at n*hidden for the
                // recurrent one.
                int wo = n * in;
                for (int k = 0; k < in; k++) sum += wg[wo + k] * x[k];
                int uo = n * hidden;
                for (int k = 0; k < hidden; k++) sum += ug[uo + k] * h[k];
                // Clamping to ±50 keeps exp finite, and sigmoid(50) is already 1 in practice.
                if (sum > 50.0) sum = 50.0;
                else if (sum < -50.0) sum = -50.0;
                out[n] = tanh ? Math.tanh(sum) : 1.0 / (1.0 + Math.exp(-sum));
            }
        }

        private double[] layerNorm(double[] x) {
            int n = x.length;
            double mean = 0.0;
            for (double v : x) mean += v;
            mean /= n;
            double var = 0.0;
            for (double v : x) {
                double d = v - mean;
                var += d * d;
            }
            var /= n;
            // The 1e-5 avoids division by zero when all values are equal; with hidden 1 the
            // variance is always 0, so the output is simply beta.
            double inv = 1.0 / Math.sqrt(var + 1e-5);
            double[] out = new double[n];
            for (int k = 0; k < n; k++) {
                out[k] = gamma[k] * ((x[k] - mean) * inv) + beta[k];
            }
            return out;
        }
    }
}
