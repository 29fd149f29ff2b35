/*
 * Turns an input image into a luminance source, runs the barcode readers chosen in Settings over
 * it, and returns the codes they accept. The constructors pick a PixelSource for the image type.
 * decode reads Settings and its properties into per-call fields, builds linear readers and 2D
 * segment detectors, and runs up to three linear passes and then a segment scan. A linear pass
 * thresholds sampled rows or columns into run lengths with buildRuns so each reader can collect
 * edges, then links edge pairs and rescans between them with scanLineFast and scanLine. The shared
 * Histogram gathers samples from the first scanned lines, and its peaks then adjust the threshold
 * of later scans.
 */
package app.barcode;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Scans an image for barcodes with the readers selected in the settings.
 */
public class GrayImage {
    /**
     * Set to false when java.awt.image.Raster cannot be loaded. In that case the Image and
     * BufferedImage constructors read pixels only through ImageBitmapReader and leave grayImage
     * unset.
     */
    private static boolean hasRaster = true;

    static {
        try {
            // Loading the class by name is only a probe; ClassNotFoundException and
            // NoClassDefFoundError both mean it is unavailable.
            Class.forName("java.awt.image.Raster");
        } catch (ClassNotFoundException cnfe) {
            hasRaster = false;
        } catch (java.lang.NoClassDefFoundError noClass) {
            hasRaster = false;
        }
    }

    /**
     * One checker for the whole class, created by the first readBarCodes call under the class
     * lock. The same object is thrown when its message is not empty, so a failed check fails every
     * later readBarCodes call.
     */
    private static LicenseCheck licenseChecker = null;
    /**
     * Runs licenseChecker. Every readBarCodes call joins it before decoding, so no decode starts
     * through that method until the check has ended.
     */
    private static Thread licenseThread = null;
    /**
     * Read through message(). Entries 5 to 7 are handed to the LicenseCheck constructor; entries 8
     * to 10 are the texts of the IllegalArgumentExceptions thrown by decode and scanPass.
     */
    private static final String[] messages = new String[]{
            "",
            "",
            "",
            "License is for Code39 only.",
            "License is for 1D only.",
            "META-INF/LADING.MF",
            "eval.ini",
            "Expired evaluation period or invalid license key. ",
            "No symbology specified.",
            "No read direction specified.",
            "ReadOptions.scanInterval out of allowed range (>=1)."
    };
    private static final boolean disabled = false;
    private static final boolean legacyMode = false;

    /**
     * Expects licenseChecker to be null and the class lock to be held, as in readBarCodes. The
     * thread starts at once, so the check runs beside the calling thread until it is joined.
     */
    private static final void startLicenseCheck() {
        licenseChecker = new LicenseCheck(
                message(5), message(6), message(7));
        licenseThread = new Thread(licenseChecker);
        licenseThread.start();
    }

    /**
     * An index outside the array's 11 entries throws ArrayIndexOutOfBoundsException.
     */
    private static final String message(int number) {
        return messages[number];
    }

    // application state

    private int width;
    /**
     * width and height are set once by the constructor and bound every pixel read, scan range and
     * trace in this class.
     */
    private int height;

    /**
     * The histogram and peak state shared by every pass, scan helper and worker thread of this
     * instance. decode does not recreate it; only the constructors do.
     */
    private Histogram scanState;
    /**
     * A mask built from the codes found so far. It is null until decode finds too few codes in a
     * pass. While it is set, buildRuns hands each scanned line to it, and pass 2 drops edges that
     * intersect it.
     */
    private RegionMask partialResults;
    /**
     * The debug overlay taken from Settings.data, or null. It is passed to each reader and
     * detector and to the histogram.
     */
    private DebugOverlay hints;
    /**
     * The two Code39 guard flags are reset and then reread from the properties on each decode, and
     * go only to the Code39Reader.
     */
    private boolean code39NoGuard = false;
    private boolean code39FfnxGuard = false;
    /**
     * 1 by default, 2 for smallQuietZone, 3 for tinyQuietZone, 4 when both are set, and 100 when
     * noQuietZone is set. Most linear readers receive it.
     */
    private int quietZoneMode;
    /**
     * When true, buildRuns folds every one-pixel run into its two neighbours after the line is
     * thresholded.
     */
    private boolean despeckleMore = false;

    /**
     * A pattern that a linear code's text must match in scanPass; null or empty accepts every
     * code. It is also passed to the segment detectors.
     */
    private String regex = null;
    /**
     * The thread count from the threads property. Above 0, scanAngle splits the lines of a
     * direction over that many ScanWorker threads. The value is also handed to the segment
     * detectors.
     */
    private int threads = 0;

    // image data
    private PixelSource luminance;  // intensity computation, set to grayImage or bitmap

    /**
     * Used instead of bitmap only when the defaultIntensityGetter property is true. For
     * RenderedImage and PixelSource input it is the same object as bitmap.
     */
    private PixelSource grayImage;  // grayscale representation
    /**
     * The source luminance is set to at the start of every decode.
     */
    private PixelSource bitmap;     // backed by original data

    private final static int sizeTable[] = new int[]{32, 48, 64, 80, 96, 112, 144, 160, 176, 192, 208, 224};

    /**
     * @param input image to scan, loaded completely before it is converted
     */
    public GrayImage(Image input) {
        // Without Raster support, the image is read only through ImageBitmapReader. Otherwise it
        // is redrawn into an 8-bit gray BufferedImage, which then backs both grayImage and bitmap.
        scanState = new Histogram();

        if (!hasRaster) {
            bitmap = new ImageBitmapReader(input);
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        } else {
            // The Panel serves only as the ImageObserver that MediaTracker, getWidth, getHeight
            // and drawImage expect.
            Panel panelRef = new Panel();
            MediaTracker tracker = new MediaTracker(panelRef);
            // This waits until the image is loaded, since AWT getWidth and getHeight return -1
            // while the size is still unknown. An interrupt does not end the wait; it is kept for
            // the caller.
            tracker.addImage(input, 0);
            boolean interrupted = false;
            while (!tracker.checkID(0)) {
                try {
                    tracker.waitForID(0);
                } catch (InterruptedException ie) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }

            width = input.getWidth(panelRef);
            height = input.getHeight(panelRef);

            // Drawing into a TYPE_BYTE_GRAY image lets Java2D do the color to gray conversion, so
            // each pixel ends up as one sample from 0 to 255.
            BufferedImage conversion = new BufferedImage(width, height,
                    BufferedImage.TYPE_BYTE_GRAY);
            conversion.createGraphics().drawImage(input, 0, 0, panelRef);

            grayImage = new ImageLuminance(conversion);
            bitmap = new ByteGraySource(conversion);
        }
    }

    /**
     * No load wait is needed here because a BufferedImage knows its size at once, and its getWidth
     * and getHeight ignore the null observer.
     */
    public GrayImage(BufferedImage input) {
        scanState = new Histogram();

        if (!hasRaster) {
            bitmap = new ImageBitmapReader(input);
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        } else {
            width = input.getWidth(null);
            height = input.getHeight(null);

            BufferedImage raster = input;
            // grayImage wraps the image as given. bitmap is picked by the image's storage type,
            // and ImageLuminance handles any type not listed. Example: TYPE_INT_ARGB gets
            // IntRgbSource for bitmap and ImageLuminance for grayImage.
            grayImage = new ImageLuminance(raster);

            switch (raster.getType()) {
                case BufferedImage.TYPE_INT_BGR:
                case BufferedImage.TYPE_INT_RGB:
                case BufferedImage.TYPE_INT_ARGB:
                case BufferedImage.TYPE_INT_ARGB_PRE:
                    bitmap = new IntRgbSource(raster);
                    break;
                case BufferedImage.TYPE_3BYTE_BGR:
                    bitmap = new ByteImageSource(raster);
                    break;
                case BufferedImage.TYPE_4BYTE_ABGR:
                case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                    bitmap = new RgbLuminanceSource(raster);
                    break;
                case BufferedImage.TYPE_USHORT_565_RGB:
                    bitmap = new BufferedImageSource(raster);
                    break;
                case BufferedImage.TYPE_USHORT_555_RGB:
                    bitmap = new ShortImageSource(raster);
                    break;
                case BufferedImage.TYPE_BYTE_GRAY:
                    bitmap = new ByteGraySource(raster);
                    break;
                case BufferedImage.TYPE_USHORT_GRAY:
                    bitmap = new UShortGraySource(raster);
                    break;
                case BufferedImage.TYPE_BYTE_BINARY:
                    bitmap = new BufferedImageSource(raster);
                    break;
                case BufferedImage.TYPE_BYTE_INDEXED:
                    bitmap = new IndexedLuminanceSource(raster);
                    break;
                default:
                    bitmap = new ImageLuminance(raster);
                    break;
            }
        }
    }

    /**
     * A single reader from ImageReaderFactory serves as both sources, so the
     * defaultIntensityGetter property makes no difference for this input.
     */
    public GrayImage(RenderedImage input) {
        width = input.getWidth();
        height = input.getHeight();
        scanState = new Histogram();

        PixelSource grayer = new ImageReaderFactory().createReader(input);
        grayImage = grayer;
        bitmap = grayer;
    }

    /**
     * Use this method to support custom image models that are unknown to the
     * library directly.
     *
     * @param input PixelSource of any type
     */
    public GrayImage(PixelSource input) {
        // The given source serves as both bitmap and grayImage, so its getWidth and getHeight fix
        // the scan bounds.
        width = input.getWidth();
        height = input.getHeight();
        scanState = new Histogram();

        bitmap = input;
        grayImage = input;
    }

    /**
     * Scans image for barcodes once the license check has passed. The check starts with the first
     * call, and every call waits until it has finished.
     *
     * @param options decode flags
     * @return list of barcodes, can be empty
     * @throws IllegalArgumentException the license check failed (a LicenseCheck), or as decode
     */
    public BarCode[] readBarCodes(Settings options) throws IllegalArgumentException {
        // Because the lock is on the class, only the first caller across all instances starts the
        // check; later callers find licenseChecker already set.
        synchronized (GrayImage.class) {
            if (licenseChecker == null) {
                startLicenseCheck();
            }
        }
        // join is repeated until the thread has ended, so the checker's message is final when it
        // is read below.
        while (licenseThread.isAlive()) {
            try {
                licenseThread.join();
            } catch (InterruptedException ie) {
            }
        }
        // A non-empty message means the check failed. The check is never run again, so every later
        // call throws this same LicenseCheck object.
        if (!licenseChecker.isMessageEmpty()) {
            throw licenseChecker;
        }
        return decode(options);
    }

    /**
     * Scans image for barcodes.
     *
     * @param options decode flags
     * @return list of barcodes, can be empty
     * @throws IllegalArgumentException no symbology specified, or an invalid regex property
     */
    public BarCode[] decode(Settings options) throws IllegalArgumentException {
        // Settings.data selects the debug overlay. A HashMap or a StringBuffer gets a
        // DebugOverlay; null or any other type turns debugging off for this call.
        if (options.data == null) {
            hints = null;
        } else if (options.data instanceof HashMap) {
            hints = new DebugOverlay((HashMap) options.data);
        } else if (options.data instanceof StringBuffer) {
            hints = new DebugOverlay((StringBuffer) options.data);
        } else {
            hints = null;
        }

        // The histogram gets the same overlay as the readers, or null, so a previous call's
        // overlay is not kept.
        scanState.debugOverlay = hints;
        if (hints != null) {
            // The call with null comes before any scanning; the call at the end logs how many
            // codes were found.
            hints.logTimer(null);
        }

        // luminance is reset on every call, so defaultIntensityGetter from an earlier decode on
        // this instance has no lasting effect.
        luminance = bitmap; // default setting

        // The per-call fields are reset before the properties are read, so a call without
        // properties does not inherit flags from an earlier call.
        quietZoneMode = 1;
        code39NoGuard = false;
        code39FfnxGuard = false;
        despeckleMore = false;
        regex = null;
        threads = 0;
        boolean noChecksum = false;
        boolean bitonal = false;
        boolean embossed = false;
        boolean strictEdges = false;
        String auCode = "B";
        // Flags are true only for the exact string "true". Without properties, every flag keeps the
        // default set above.
        if (options.properties != null) {
            Properties opts = options.properties;
            code39NoGuard = opts.getProperty("code39NoGuard", "false").equals("true");
            code39FfnxGuard = opts.getProperty("code39NoGuardFFNX", "false").equals("true");
            boolean smQuiet = opts.getProperty("smallQuietZone", "false").equals("true");
            boolean tinyQuiet = opts.getProperty("tinyQuietZone", "false").equals("true");
            boolean noQuiet = opts.getProperty("noQuietZone", "false").equals("true");
            noChecksum = opts.getProperty("noChecksum", "false").equals("true");
            despeckleMore = opts.getProperty("despeckleMore", "false").equals("true");
            // The default empty pattern is accepted by Pattern.compile and accepts every code in
            // scanPass.
            regex = opts.getProperty("regex", "");
            // An invalid pattern throws PatternSyntaxException here instead of dropping every code.
            java.util.regex.Pattern.compile(regex);
            // A value that is not a number makes parseInt throw NumberFormatException out of
            // decode. Any value of 0 or below keeps scanning on the calling thread, since
            // scanAngle tests threads > 0.
            threads = Integer.parseInt(opts.getProperty("threads", "0"));

            // Example: smallQuietZone and tinyQuietZone both true give mode 4, tinyQuietZone alone
            // gives 3, smallQuietZone alone gives 2, and noQuietZone then overrides any of these
            // with 100.
            if (smQuiet && tinyQuiet) {
                quietZoneMode = 4;
            } else if (tinyQuiet) {
                quietZoneMode = 3;
            } else if (smQuiet) {
                quietZoneMode = 2;
            }
            if (noQuiet) {
                quietZoneMode = 100;
            }

            // The table name is handed unchanged to every SymbolDecoder; the default is B.
            auCode = opts.getProperty("australiaTable", "B");
            embossed = opts.getProperty("embossed", "false").equals("true");
            // All pixel reads of this call then go through grayImage instead of bitmap.
            if (opts.getProperty("defaultIntensityGetter", "false").equals("true")) {
                luminance = grayImage;
            }
            bitonal = opts.getProperty("bitonal", "false").equals("true");
            strictEdges = opts.getProperty("strictEdges", "false").equals("true");
        }

        // supportedTypes holds the linear readers that scanPass drives. supportedSegments holds
        // the 2D detectors that scanSegments and DecodeWorker drive.
        ArrayList supportedTypes = new ArrayList();
        ArrayList supportedSegments = new ArrayList();

        // Each enabled Settings flag adds one reader. Readers are added in this order, and
        // scanPass visits them in it, so the order of results follows it too.
        if (options.fillDraw) {
            supportedTypes.add(new Code93Reader(hints, noChecksum, quietZoneMode, strictEdges));
        }
        if (options.showOutline) {
            supportedTypes.add(new WideBarDecoder(hints, quietZoneMode));
        }
        if (options.code39) {
            supportedTypes.add(new Code39Reader(hints, options.enforceChecksum,
                    code39NoGuard, code39FfnxGuard, quietZoneMode, strictEdges));
        }
        if (options.code93) {
            supportedTypes.add(new WidthPatternDecoder(hints, options.enforceChecksum,
                    quietZoneMode));
        }
        if (options.upcA) {
            supportedTypes.add(new ChecksumDigitDecoder(hints, quietZoneMode));
        }
        if (options.upcE) {
            supportedTypes.add(new EanUpcDecoder(hints, quietZoneMode));
        }
        if (options.ean13) {
            supportedTypes.add(new Ean13Reader(hints, quietZoneMode));
        }
        if (options.ean8) {
            supportedTypes.add(new LinearBarcodeReader(hints, quietZoneMode));
        }
        // Either flag adds a single EanReader that gets both flags. When itf14 is set, that reader
        // gets a quiet zone mode of at least 2.
        if (options.i2of5 || options.itf14) {
            int localQuiet = quietZoneMode;
            // ITF-14 raises the quiet zone mode to at least 2, for this reader only.
            if (options.itf14 && localQuiet < 2) {
                localQuiet = 2;
            }
            supportedTypes.add(new EanReader(hints, options.enforceChecksum,
                    options.i2of5, options.itf14, localQuiet));
        }
        if (options.codabar) {
            supportedTypes.add(new PostnetReader(hints, quietZoneMode));
        }
        if (options.pdf417) {
            supportedTypes.add(new Pdf417Decoder(hints, quietZoneMode));
        }
        if (options.rss14) {
            supportedTypes.add(new SymbolDetector(hints));
        }
        if (options.rssLimited) {
            supportedTypes.add(new Rss14Reader(hints));
        }
        if (options.telepen) {
            supportedTypes.add(new MicroQrReader(hints, quietZoneMode));
        }
        if (options.code11) {
            supportedTypes.add(new DotCodeReader(hints, options.enforceChecksum, quietZoneMode));
        }
        if (options.patch) {
            supportedTypes.add(new CodabarReader(hints, quietZoneMode));
        }

        // The embossed property selects RegionLocator or ChainTracer here. scanSegments casts on
        // the same flag, which is why decode passes embossed to it and to DecodeWorker.
        if (options.dataMatrix) {
            if (embossed) {
                supportedSegments.add(new RegionLocator(width, height,
                        options.lineWidth, hints));
            } else {
                supportedSegments.add(new ChainTracer(width, height,
                        options.lineWidth, hints));
            }
        }
        if (options.microQr) {
            supportedSegments.add(new ScanlineSearcher(width, height,
                    options.lineWidth, hints));
        }
        if (options.qr) {
            supportedSegments.add(new PatternReader(width, height,
                    options.lineWidth, hints));
        }
        // Each postal symbology gets its own SymbolDecoder, built with its mode constant and with
        // this image. scanPass uses that mode to choose the cast and the decodeLine arguments.
        if (options.postnet) {
            supportedTypes.add(new SymbolDecoder(hints, BarCode.POSTNET, quietZoneMode, this, auCode));
        }
        if (options.planet) {
            supportedTypes.add(new SymbolDecoder(hints, BarCode.PLANET, quietZoneMode, this, auCode));
        }
        if (options.rm4scc) {
            supportedTypes.add(new SymbolDecoder(hints, BarCode.RM4SCC, quietZoneMode, this, auCode));
        }
        if (options.australiaPost) {
            supportedTypes.add(new SymbolDecoder(hints, BarCode.AUSTRALIANPOST, quietZoneMode, this, auCode));
        }
        if (options.intelligentMail) {
            supportedTypes.add(new SymbolDecoder(hints, BarCode.INTELLIGENTMAIL, quietZoneMode, this, auCode));
        }

        // With no linear reader and no segment detector there is nothing to scan, so the call
        // fails with message 8 before any pixel is read.
        if (supportedTypes.size() == 0 && supportedSegments.size() == 0) {
            throw new IllegalArgumentException(message(8));
        }

        ArrayList itemsList = new ArrayList();
        // Cleared so that a mask from an earlier decode does not affect this call's first pass.
        partialResults = null;

        // first run
        if (supportedTypes.size() != 0) {
            // Pass 0 scans every enabled direction at options.threshold, adjusted by the histogram
            // once it has two peaks.
            ArrayList newItems = scanPass(supportedTypes, options, 0);
            itemsList.addAll(newItems);

            // More passes run only for non-bitonal images whose histogram lacks two peaks and
            // which gave fewer than options.step codes. Example: with step 1 and nothing found,
            // pass 1 rescans at the candidate thresholds. If that still finds nothing, pass 2
            // scans no lines and only relinks edges that lie outside the mask.
            if (!bitonal && !scanState.hasTwoPeaks()
                    && itemsList.size() < options.step) {
                // Built before pass 1, so buildRuns applies it to the rescanned lines, and pass 2
                // can rely on it being set.
                partialResults = new RegionMask(itemsList);
                // second run
                newItems = scanPass(supportedTypes, options, 1);
                itemsList.addAll(newItems);

                if (itemsList.size() < options.step) {
                    // third run
                    newItems = scanPass(supportedTypes, options, 2);
                    itemsList.addAll(newItems);
                }
            }
            // Runs once after the last linear pass, whether one or three passes were made.
            finishPass(supportedTypes);
        }

        if (supportedSegments.size() != 0) {
            // The number of 2D codes still wanted, at least 1. Example: step 3 with one linear
            // code found gives 2; step 3 with five found gives 1.
            int extra = options.step - itemsList.size();
            if (extra <= 0) {
                extra = 1;
            }

            ArrayList joined = new ArrayList();
            RegionCollector collector = new RegionCollector(extra, joined);
            // The first segment scan starts from threshold 128, which scanSegments moves to the
            // histogram's peak midpoint once two peaks are known. computePeaks follows so that the
            // retry test below can use the histogram.
            scanSegments(supportedSegments, 128, collector, embossed);
            scanState.computePeaks();

            // The same retry rule as the linear passes, counted against the codes the collector
            // has gathered.
            if (!bitonal && !scanState.hasTwoPeaks()
                    && joined.size() < extra) {
                int[] levels = scanState.getCandidateThresholds();
                partialResults = new RegionMask(joined);
                // The worker receives the candidate thresholds and the same collector, so what it
                // finds is added to joined along with the first scan's results.
                Runnable job = new DecodeWorker(collector, this,
                        supportedSegments, levels, hints, embossed);

                // The worker is joined at once, so decode returns only after it finishes. An
                // interrupt does not end the wait; it is kept for the caller.
                Thread agent = new Thread(job);
                agent.start();
                boolean interrupted = false;
                while (agent.isAlive()) {
                    try {
                        agent.join();
                    } catch (InterruptedException je) {
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            // 2D results are appended after every linear result.
            itemsList.addAll(joined);
        }
        // The order of the result array is linear codes in reader order and pass order, then 2D
        // codes.
        BarCode[] results = new BarCode[itemsList.size()];
        for (int i = 0; i < itemsList.size(); i++) {
            results[i] = (BarCode) itemsList.get(i);
        }
        if (hints != null) {
            hints.logTimer("decode found " + results.length + " codes");
        }
        return results;
    }

    /**
     * Called for every accepted result.
     */
    protected void onResult(BarCode foundCode) {
        // add your own code in a subclass
    }

    /**
     * Scans color/gray image according to properties.
     *
     * @throws IllegalArgumentException no symbology or direction specified
     */
    private ArrayList scanPass(ArrayList engines, Settings options, int pass)
            throws IllegalArgumentException {
        // The directions are counted only so that a call with none can be rejected with message 9;
        // each pass checks again.
        int dirCount = 0;
        if (options.readEast) {
            dirCount++;
        }
        if (options.readSouth) {
            dirCount++;
        }
        if (options.readWest) {
            dirCount++;
        }
        if (options.readNorth) {
            dirCount++;
        }
        if (dirCount == 0) {
            throw new IllegalArgumentException(message(9));
        }

        // A line width below 1 would make the scan loops step by zero or backwards, so it is
        // rejected with message 10.
        if (options.lineWidth < 1) {
            throw new IllegalArgumentException(message(10));
        }

        // The run buffer is width plus height entries long, but at least 100. It is shared by
        // every scan and trace this pass runs on the calling thread; worker threads allocate their
        // own buffers of the same length.
        int[] runs = new int[(width + height > 100) ? (width + height) : 100];
        int threshold = options.threshold;

        // pick second threshold if histogram has peaks
        if (scanState.isComputed() && scanState.hasTwoPeaks()) {
            // Once the histogram has two peaks, threshold is adjusted by clampToPeakMidpoint before
            // scanning.
            threshold = scanState.clampToPeakMidpoint(threshold);
        }

        ArrayList itemsList = new ArrayList();
        // Each direction returns the threshold it ended with, and that value feeds the next
        // direction. An adjustment found while scanning east therefore also applies to south and
        // west; north is last, so its return value is not kept.
        if (pass == 0) {              // normal
            if (options.readEast) {
                threshold = scanAngle(engines, runs, threshold, 0, 90, options.lineWidth);
            }
            if (options.readSouth) {
                threshold = scanAngle(engines, runs, threshold, 0, 180, options.lineWidth);
            }
            if (options.readWest) {
                threshold = scanAngle(engines, runs, threshold, 0, 270, options.lineWidth);
            }
            if (options.readNorth) {
                scanAngle(engines, runs, threshold, 0, 360, options.lineWidth);
            }
        } else if (pass == 1) {       // candidate thresholds
            if (options.readEast) {
                scanAllAngles(engines, runs, 90, options.lineWidth);
            }
            if (options.readSouth) {
                scanAllAngles(engines, runs, 180, options.lineWidth);
            }
            if (options.readWest) {
                scanAllAngles(engines, runs, 270, options.lineWidth);
            }
            if (options.readNorth) {
                scanAllAngles(engines, runs, 360, options.lineWidth);
            }
        }
        // look for links
        for (int g = 0; g < engines.size(); g++) {
            // Links from the previous pass are cleared first, so each pass links and decodes again
            // from the edges the reader holds.
            LineTracker engine = (LineTracker) engines.get(g);
            engine.clearLinks();

            ArrayList sources = null;
            if (pass == 2) {
                // drop edges that lie in regions of earlier results
                ArrayList edges = new ArrayList();
                sources = engine.getPrimaryBlobs();
                for (Object sourceObject : sources) {
                    ScanEdge source = (ScanEdge) sourceObject;
                    if (!partialResults.intersects(source)) {
                        edges.add(source);
                    }
                }
                engine.primaryBlobs = edges;

                edges = new ArrayList();
                sources = engine.getSecondaryBlobs();
                for (Object sourceObject : sources) {
                    ScanEdge source = (ScanEdge) sourceObject;
                    if (!partialResults.intersects(source)) {
                        edges.add(source);
                    }
                }
                engine.secondaryBlobs = edges;
            }

            // The order here is filter by mode, apply the mode-specific step for three reader
            // types, and then link. linkBlobs is given the pass number.
            engine.filterBlobs(engine.getMode());

            // These modes decide the casts: PDF417 is Pdf417Decoder, RSS14 SymbolDetector and
            // RSSLIMITED Rss14Reader; postal modes are the SymbolDecoder built with that mode. A
            // reader reporting one of them must be that class, or the cast throws.
            if (engine.getMode() == BarCode.PDF417) {
                ((Pdf417Decoder) engine).filterCandidates(this, runs);
            } else if (engine.getMode() == BarCode.RSS14) {
                ((SymbolDetector) engine).filterSegments(this);
            } else if (engine.getMode() == BarCode.RSSLIMITED) {
                ((Rss14Reader) engine).adjustElements(this);
            }

            engine.linkBlobs(pass);
            sources = engine.getPrimaryBlobs();
            for (Object sourceObject : sources) {
                ScanEdge source = (ScanEdge) sourceObject;
                // A finished edge is skipped as a source here and as a target below.
                if (source.finished) {
                    continue;
                }
                ArrayList targets = source.getNeighbours();

                if (targets == null) {
                    continue;
                } else {
                    for (Object targetObject : targets) {
                        ScanEdge target = (ScanEdge) targetObject;
                        if (target.finished) {
                            continue;
                        }
                        // PDF417 and INTELLIGENTMAIL get the run buffer; the others are called
                        // with null runs.
                        if (engine.getMode() == BarCode.PDF417) {
                            ((Pdf417Decoder) engine).decodeLine(0, runs, source, target);
                        } else if (engine.getMode() == BarCode.RSS14) {
                            ((SymbolDetector) engine).decodeLine(0, null, source, target);
                        } else if (engine.getMode() == BarCode.RSSLIMITED) {
                            ((Rss14Reader) engine).decodeLine(0, null, source, target);
                        } else if (engine.getMode() == BarCode.POSTNET) {
                            ((SymbolDecoder) engine).decodeLine(0, null, source, target);
                        } else if (engine.getMode() == BarCode.PLANET) {
                            ((SymbolDecoder) engine).decodeLine(0, null, source, target);
                        } else if (engine.getMode() == BarCode.RM4SCC) {
                            ((SymbolDecoder) engine).decodeLine(0, null, source, target);
                        } else if (engine.getMode() == BarCode.AUSTRALIANPOST) {
                            ((SymbolDecoder) engine).decodeLine(0, null, source, target);
                        } else if (engine.getMode() == BarCode.INTELLIGENTMAIL) {
                            ((SymbolDecoder) engine).decodeLine(0, runs, source, target);
                        } else {
                            // Every other reader scans each pair twice: scanLineFast over the
                            // coordinate range that both edges share, then scanLine stepping from
                            // each edge's lower end. Their return values are not used.
                            scanLineFast(engine, source, target, runs);
                            scanLine(engine, source, target, runs);
                        }
                    }
                }
            }   // end of link scan

            // Widths of the edges in both lists are fixed after every pair has been scanned and
            // before the links are pruned and traced.
            for (Object sourceObject : engine.getPrimaryBlobs()) {
                ((ScanEdge) sourceObject).fixWidth();
            }
            for (Object sourceObject : engine.getSecondaryBlobs()) {
                ((ScanEdge) sourceObject).fixWidth();
            }
            // Surviving links have both edges traced with the reader's strict flag and the
            // overlay, and their bounds recomputed from the trace.
            engine.pruneLinks();

            boolean strict = engine.isStrictMode();
            for (Object linkObject : engine.getLinks()) {
                BarCode link = (BarCode) linkObject;

                link.getFirstEdge().trace(this, runs, strict, hints);
                link.getSecondEdge().trace(this, runs, strict, hints);
                link.updateBounds();
            }

            // Overlaps are removed before the regex test, so only codes that remain can be
            // accepted or passed to onResult.
            engine.removeOverlappingLinks();
            for (int r = 0; r < engine.getLinks().size(); r++) {
                BarCode code = (BarCode) engine.getLinks().get(r);
                // null entries in the link list are skipped.
                if (code != null) {
                    try {
                        // An empty regex accepts every code. Any exception from getText drops that
                        // code without notice, and onResult runs only for codes that pass.
                        if (regex == null || regex.length() == 0 || code.getText().matches(regex)) {
                            itemsList.add(code);
                            onResult(code);
                        }
                    } catch (Exception oe) {
                    }
                }
            }
        }   // end of engine loop
        // Only EAN-13, EAN-8, UPC-A and UPC-E codes get the row decoders, the 2 decoder first when
        // both flags are set.
        if (options.plus2 || options.plus5) {
            // Each accepted EAN-13, EAN-8, UPC-A or UPC-E code gets a new RowDecoder for each
            // enabled add-on length, working on the shared run buffer.
            for (Object linkObject : itemsList) {
                BarCode link = (BarCode) linkObject;
                int symbology = link.getSymbology();
                if (symbology == BarCode.EAN13 || symbology == BarCode.EAN8
                        || symbology == BarCode.UPCA || symbology == BarCode.UPCE) {
                    if (options.plus2) {
                        new RowDecoder(2, hints).decodeImage(link, this, runs, hints);
                    }
                    if (options.plus5) {
                        new RowDecoder(5, hints).decodeImage(link, this, runs, hints);
                    }
                }
            }
        }
        // Only the codes accepted in this pass are returned; decode adds them to its own list.
        return itemsList;
    }

    /**
     * @param engines   segment detector list
     * @param threshold threshold
     * @param collector collector for results
     * @param embossed  use the embossed region locator
     */
    void scanSegments(ArrayList engines, int threshold, RegionCollector collector, boolean embossed) {
        // Once the histogram has two peaks, the threshold is adjusted in the same way as in
        // scanPass, and every detector in the list gets the same threshold.
        if (scanState.isComputed() && scanState.hasTwoPeaks()) {
            threshold = scanState.clampToPeakMidpoint(threshold);
        }

        // Detectors run one after another in list order, all sharing the collector, the histogram
        // and the regex.
        for (int z = 0; z < engines.size(); z++) {
            LineTracker engine = (LineTracker) engines.get(z);
            // DATAMATRIX is a RegionLocator when embossed is set and a ChainTracer otherwise; QR is
            // PatternReader and MICROQR ScanlineSearcher. Engines of any other mode are skipped.
            if (engine.getMode() == BarCode.DATAMATRIX) {
                if (embossed) {
                    ((RegionLocator) engine).scan(this, threshold, collector, scanState, regex);
                } else {
                    ((ChainTracer) engine).traceChains(this, threshold, collector, scanState, regex, threads);
                }
            }
            if (engine.getMode() == BarCode.QR) {
                ((PatternReader) engine).findSymbols(this, threshold, collector, scanState, regex, threads);
            }
            if (engine.getMode() == BarCode.MICROQR) {
                ((ScanlineSearcher) engine).collectRegions(this, threshold, collector, scanState, regex, threads);
            }
        }
    }

    /**
     * Runs once after the linear passes. It clears each reader's links and calls clearScans on
     * every edge in both of its lists.
     */
    private void finishPass(ArrayList engines) {
        for (int g = 0; g < engines.size(); g++) {
            LineTracker engine = (LineTracker) engines.get(g);
            engine.clearLinks();

            ArrayList sources = null;
            sources = engine.getPrimaryBlobs();
            for (Object sourceObject : sources) {
                ((ScanEdge) sourceObject).clearScans();
            }
            sources = engine.getSecondaryBlobs();
            for (Object sourceObject : sources) {
                ((ScanEdge) sourceObject).clearScans();
            }
        }
    }

    /**
     * Scans between two linked edges, stepping along both from their lower
     * ends, and hands each run sequence to the engine.
     *
     * @param engine    reader
     * @param sourceRef first edge
     * @param targetRef second edge
     * @param runs      collector
     * @return match count, or the negated test count when nothing matched
     */
    private int scanLine(LineTracker engine,
                         ScanEdge sourceRef, ScanEdge targetRef, int[] runs) {
        // Only the source edge gives the direction; the target is stepped in the same way.
        int dir = sourceRef.getDirection();
        int bwHintSp = sourceRef.getBwBound();
        int bwHintTp = targetRef.getBwBound();
        int count = 0;
        int matches = 0; // start fail

        int sourceStart;
        int sourceEnd;
        int targetStart;
        int targetEnd;
        // For 180 and 360 the edges are walked along x with y taken from gradient and intercept.
        // For 90 and 270 they are walked along y, with x = gradient * y + intercept.
        if (dir != 90 && dir != 270) {
            sourceStart = (int) sourceRef.getStartPoint().getXCoord();
            sourceEnd = (int) sourceRef.getEndPoint().getXCoord();
            targetStart = (int) targetRef.getStartPoint().getXCoord();
            targetEnd = (int) targetRef.getEndPoint().getXCoord();
        } else {
            sourceStart = (int) sourceRef.getStartPoint().getYCoord();
            sourceEnd = (int) sourceRef.getEndPoint().getYCoord();
            targetStart = (int) targetRef.getStartPoint().getYCoord();
            targetEnd = (int) targetRef.getEndPoint().getYCoord();
        }
        // When an edge ends below where it starts, its start moves to the lower end and its length
        // becomes positive, so z can count upward from it.
        int sourceLength = sourceEnd - sourceStart;
        int targetLength = targetEnd - targetStart;
        if (sourceLength < 0) {
            sourceStart = sourceEnd;
            sourceLength = -sourceLength;
        }
        if (targetLength < 0) {
            targetStart = targetEnd;
            targetLength = -targetLength;
        }
        // Point z of the source is paired with point z of the target for z from 0 to the shorter
        // length. Example: lengths 10 and 6 give 7 lines, z from 0 to 6.
        int lastStep = Math.min(sourceLength, targetLength);

        for (int z = 0; z <= lastStep; z++) { // include last point
            int x;
            int y;
            int tx;
            int ty;
            if (dir != 90 && dir != 270) {
                x = sourceStart + z;
                y = (int) (sourceRef.getGradient() * x + sourceRef.getIntercept());
                tx = targetStart + z;
                ty = (int) (targetRef.getGradient() * tx + targetRef.getIntercept());
            } else {
                y = sourceStart + z;
                x = (int) (sourceRef.getGradient() * y + sourceRef.getIntercept());
                ty = targetStart + z;
                tx = (int) (targetRef.getGradient() * ty + targetRef.getIntercept());
            }
            // A line with either end off the image is skipped and not counted.
            if (x >= 0 && y >= 0 && x < width && y < height
                    && tx >= 0 && ty >= 0 && tx < width && ty < height) {
                // An end that lands on a bright pixel slides along the scan direction until it
                // reaches dark: for 90 the source moves right and the target left. The other
                // directions move the source forward and the target back along their axis. Each
                // loop checks its bound before reading the pixel.
                if (dir == 90) {
                    if (pixelBit(x, y, bwHintSp) != 0) { // on bright
                        while (x < width && pixelBit(x, y, bwHintSp) != 0) {
                            x++; // slide
                        }
                    }
                    if (pixelBit(tx, ty, bwHintTp) != 0) { // on bright
                        while (tx >= 0 && pixelBit(tx, ty, bwHintTp) != 0) {
                            tx--; // slide
                        }
                    }
                } else if (dir == 180) {
                    if (pixelBit(x, y, bwHintSp) != 0) { // on bright
                        while (y < height && pixelBit(x, y, bwHintSp) != 0) {
                            y++; // slide
                        }
                    }
                    if (pixelBit(tx, ty, bwHintTp) != 0) { // on bright
                        while (ty >= 0 && pixelBit(tx, ty, bwHintTp) != 0) {
                            ty--; // slide
                        }
                    }
                } else if (dir == 270) {
                    if (pixelBit(x, y, bwHintSp) != 0) { // on bright
                        while (x >= 0 && pixelBit(x, y, bwHintSp) != 0) {
                            x--; // slide
                        }
                    }
                    if (pixelBit(tx, ty, bwHintTp) != 0) { // on bright
                        while (tx < width && pixelBit(tx, ty, bwHintTp) != 0) {
                            tx++; // slide
                        }
                    }
                } else if (dir == 360) {
                    if (pixelBit(x, y, bwHintSp) != 0) { // on bright
                        while (y >= 0 && pixelBit(x, y, bwHintSp) != 0) {
                            y--; // slide
                        }
                    }
                    if (pixelBit(tx, ty, bwHintTp) != 0) { // on bright
                        while (ty < height && pixelBit(tx, ty, bwHintTp) != 0) {
                            ty++; // slide
                        }
                    }
                }
                // The line is traced with the threshold blended from both edges' hints. The
                // returned count excludes the trailing zero.
                int runCount = traceLine(x, y, tx, ty, runs, bwHintSp, bwHintTp);
                // A return value of -1 means the reader rejects this number of runs.
                if (engine.symbolLength(runCount) == -1) {
                    // mark single units that follow wider runs and retry without them
                    int marks = 0;
                    // Each single-pixel run that follows a wider run is marked -1. It and the run
                    // after it merge into the run before, removing two entries per mark, so runCount
                    // - 2 * marks is the run count after merging.
                    for (int i = 1; i < runCount - 1; i++) {
                        if (runs[i] == 1 && runs[i - 1] > 1) {
                            runs[i] = -1;
                            marks++;
                        }
                    }
                    // Compaction runs only if the engine accepts the reduced count. Example: runs
                    // 4,2,1,3,5 with runCount 5 mark index 2 and become 4,6,5 with runCount 3. The
                    // merged runs share a color, because the single pixel between them has the
                    // other one.
                    if (engine.symbolLength(runCount - 2 * marks) != -1) { // compact array once
                        // j is the number of entries removed so far. Each mark removes the marked
                        // run and the one after it, and every kept run shifts left by j.
                        int j = 0;
                        for (int i = 1; i < runCount; i++) {
                            if (runs[i] == -1) { // add them back together
                                runs[i - 1 - j] += 1 + runs[i + 1];
                                i++;
                                j += 2;
                            } else {
                                runs[i - j] = runs[i];
                            }
                        }
                        runCount -= 2 * marks;
                    } else {  // try averaged, 3 pixel wide samples instead
                        // The averaged trace samples three pixels across the line. If the reader
                        // still rejects the count, this line is dropped without being counted.
                        runCount = traceLineAveraged(x, y, tx, ty, runs, bwHintSp, bwHintTp);
                        if (engine.symbolLength(runCount) == -1) {
                            continue;   // fail this potential read
                        }
                    }
                }

                // count is the number of lines handed to decodeLine; matches is the number of
                // those lines that decodeLine accepted.
                ++count;

                if (engine.decodeLine(runCount, runs, sourceRef, targetRef)) {
                    ++matches;
                }
            }
        } // end of line segment
        // When the reader asks for it, a final call with -1 and null runs follows the lines of
        // this pair.
        if (engine.shouldSkip()) {
            engine.decodeLine(-1, null, sourceRef, targetRef);
        }
        // Example: five lines tested with none accepted returns -5; no line tested returns 0.
        if (count == 0) {
            return 0;
        } // no tests
        if (matches == 0) {
            return -count;
        }
        return matches;
    }

    /**
     * Scans between two linked edges over the coordinate range covered by both
     * edges and hands each run sequence to the engine.
     *
     * @return match count, or the negated test count when nothing matched
     */
    private int scanLineFast(LineTracker engine,
                             ScanEdge sourceRef, ScanEdge targetRef, int[] runs) {
        // Same direction, hint and sliding rules as scanLine. Here both lines of a step share one
        // coordinate along the walk axis instead of each starting from its own lower end.
        int dir = sourceRef.getDirection();
        int bwHintSp = sourceRef.getBwBound();
        int bwHintTp = targetRef.getBwBound();
        int count = 0;
        int matches = 0; // start fail

        int sourceStart;
        int sourceEnd;
        int targetStart;
        int targetEnd;
        if (dir != 90 && dir != 270) {
            sourceStart = (int) sourceRef.getStartPoint().getXCoord();
            sourceEnd = (int) sourceRef.getEndPoint().getXCoord();
            targetStart = (int) targetRef.getStartPoint().getXCoord();
            targetEnd = (int) targetRef.getEndPoint().getXCoord();
        } else {
            sourceStart = (int) sourceRef.getStartPoint().getYCoord();
            sourceEnd = (int) sourceRef.getEndPoint().getYCoord();
            targetStart = (int) targetRef.getStartPoint().getYCoord();
            targetEnd = (int) targetRef.getEndPoint().getYCoord();
        }
        // Start and end are swapped when needed so that start never exceeds end on either edge.
        if (sourceEnd - sourceStart < 0) {
            int temp = sourceEnd;
            sourceEnd = sourceStart;
            sourceStart = temp;
        }
        if (targetEnd - targetStart < 0) {
            int temp = targetEnd;
            targetEnd = targetStart;
            targetStart = temp;
        }
        // Only the range both edges cover is walked. Example: a source over x 10 to 50 and a
        // target over 30 to 80 give 30 to 50, or 21 lines. Disjoint ranges return 0 without
        // calling the reader.
        int first = Math.max(sourceStart, targetStart);
        int last = Math.min(sourceEnd, targetEnd);
        int lastStep = last - first;
        if (lastStep < 0) {
            return 0;
        }

        for (int z = 0; z <= lastStep; z++) { // include last point
            int x;
            int y;
            int tx;
            int ty;
            if (dir != 90 && dir != 270) {
                x = first + z;
                tx = x;
                y = (int) (sourceRef.getGradient() * x + sourceRef.getIntercept());
                ty = (int) (targetRef.getGradient() * tx + targetRef.getIntercept());
            } else {
                y = first + z;
                ty = y;
                x = (int) (sourceRef.getGradient() * y + sourceRef.getIntercept());
                tx = (int) (targetRef.getGradient() * ty + targetRef.getIntercept());
            }
            // As in scanLine, lines with either end off the image are skipped and not counted.
            if (x < 0 || y < 0 || x >= width || y >= height
                    || tx < 0 || ty < 0 || tx >= width || ty >= height) {
                continue;
            }

            // The same sliding as in scanLine moves each end onto a dark pixel before tracing.
            if (dir == 90) {
                if (pixelBit(x, y, bwHintSp) != 0) { // on bright
                    while (x < width && pixelBit(x, y, bwHintSp) != 0) {
                        x++; // slide
                    }
                }
                if (pixelBit(tx, ty, bwHintTp) != 0) { // on bright
                    while (tx >= 0 && pixelBit(tx, ty, bwHintTp) != 0) {
                        tx--; // slide
                    }
                }
            } else if (dir == 180) {
                if (pixelBit(x, y, bwHintSp) != 0) { // on bright
                    while (y < height && pixelBit(x, y, bwHintSp) != 0) {
                        y++; // slide
                    }
                }
                if (pixelBit(tx, ty, bwHintTp) != 0) { // on bright
                    while (ty >= 0 && pixelBit(tx, ty, bwHintTp) != 0) {
                        ty--; // slide
                    }
                }
            } else if (dir == 270) {
                if (pixelBit(x, y, bwHintSp) != 0) { // on bright
                    while (x >= 0 && pixelBit(x, y, bwHintSp) != 0) {
                        x--; // slide
                    }
                }
                if (pixelBit(tx, ty, bwHintTp) != 0) { // on bright
                    while (tx < width && pixelBit(tx, ty, bwHintTp) != 0) {
                        tx++; // slide
                    }
                }
            } else if (dir == 360) {
                if (pixelBit(x, y, bwHintSp) != 0) { // on bright
                    while (y >= 0 && pixelBit(x, y, bwHintSp) != 0) {
                        y--; // slide
                    }
                }
                if (pixelBit(tx, ty, bwHintTp) != 0) { // on bright
                    while (ty < height && pixelBit(tx, ty, bwHintTp) != 0) {
                        ty++; // slide
                    }
                }
            }
            // The same fallback as in scanLine: merge marked single pixels if the reader accepts
            // the reduced count, otherwise retrace with averaged samples.
            int runCount = traceLine(x, y, tx, ty, runs, bwHintSp, bwHintTp);
            if (engine.symbolLength(runCount) == -1) {
                // mark single units that follow wider runs and retry without them
                int marks = 0;
                for (int i = 1; i < runCount - 1; i++) {
                    if (runs[i] == 1 && runs[i - 1] > 1) {
                        runs[i] = -1;
                        marks++;
                    }
                }
                if (engine.symbolLength(runCount - 2 * marks) != -1) { // compact array once
                    int j = 0;
                    for (int i = 1; i < runCount; i++) {
                        if (runs[i] == -1) { // add them back together
                            runs[i - 1 - j] += 1 + runs[i + 1];
                            i++;
                            j += 2;
                        } else {
                            runs[i - j] = runs[i];
                        }
                    }
                    runCount -= 2 * marks;
                } else {  // try averaged, 3 pixel wide samples instead
                    runCount = traceLineAveraged(x, y, tx, ty, runs, bwHintSp, bwHintTp);
                    if (engine.symbolLength(runCount) == -1) {
                        continue;   // fail this potential read
                    }
                }
            }

            ++count;

            if (engine.decodeLine(runCount, runs, sourceRef, targetRef)) {
                ++matches;
            }
        } // end of line segment
        // As in scanLine, the closing call with -1 runs even when no line was tested.
        if (engine.shouldSkip()) {
            engine.decodeLine(-1, null, sourceRef, targetRef);
        }
        if (count == 0) {
            return 0;
        } // no tests
        if (matches == 0) {
            return -count;
        }
        return matches;
    }

    /**
     * The candidates come from the histogram. Each one is scanned in this single direction;
     * threshold 128 is skipped, and the threshold returned by each scan is discarded.
     */
    private void scanAllAngles(ArrayList engines, int[] runs, int angle, int lineInterval) {
        int[] candidates = scanState.getCandidateThresholds();
        for (int h = 0; h < candidates.length; h++) {
            if (candidates[h] == 128) {
                continue; // already done
            }
            // Every other candidate threshold is scanned in this direction, with its index passed
            // as candidateIndex.
            scanAngle(engines, runs, candidates[h], h, angle, lineInterval);
        }
    }

    /**
     * Scans all rows or columns of the image in one direction.
     *
     * @param engines        engines
     * @param runs           run buffer
     * @param threshold      threshold
     * @param candidateIndex candidate index, passed on to the threaded scan
     * @param angle          direction
     * @param lineInterval   line interval
     * @return threshold used for the scan
     */
    private int scanAngle(ArrayList engines, int[] runs, int threshold, int candidateIndex,
                          int angle, int lineInterval) {
        // With threads set, the whole direction goes to the threaded variant, including its peak
        // retest.
        if (threads > 0) {
            return scanAngleThreaded(engines, runs, threshold, candidateIndex, angle, lineInterval, threads);
        }

        int fixed = 0;
        int lineCount = 0;
        int length = 0;
        int horizontal = 1;

        // 90 scans rows left to right and 270 rows right to left, with fixed as the start column.
        // 180 scans columns top down and 360 bottom up, with fixed as the start row. lineCount is the
        // number of lines and length the pixels per line.
        if (angle == 90) {
            fixed = 0;
            horizontal = 1;
            lineCount = height;
            length = width;
        } else if (angle == 270) {
            fixed = width - 1;
            horizontal = 1;
            lineCount = height;
            length = width;
        } else if (angle == 180) {
            fixed = 0;
            horizontal = 0;
            lineCount = width;
            length = height;
        } else if (angle == 360) {
            fixed = height - 1;
            horizontal = 0;
            lineCount = width;
            length = height;
        }

        // compacted and pixelLine are allocated per call, while runs belongs to the caller.
        int[] compacted = new int[runs.length];
        int[] pixelLine = new int[length];

        int interval = lineInterval;
        int recover = 0;
        // s is the row for 90 and 270 and the column for 180 and 360; fixed is the other
        // coordinate passed to buildRuns and computeRun.
        for (int s = 0; s < lineCount; s += interval) {
            int runCount = buildRuns(
                (horizontal != 0) ? fixed : s, (horizontal != 0) ? s : fixed, runs, threshold, angle, pixelLine);
            int compactedCount = runCount;
            // The compacted copy is made only at threshold 128. Each reader gets it as a second
            // reading of the line only when compaction changed the count.
            if (threshold == 128) {
                compactedCount = compressRuns(runs, runCount, compacted);
            }

            // test all interpretations
            int minimum = Integer.MAX_VALUE;
            // minimum is the smallest pattern width any reader reported for this line, including
            // the compacted reading.
            for (int f = 0; f < engines.size(); f++) {

                LineTracker engine = (LineTracker) engines.get(f);
                int patternWidth = engine.computeRun((horizontal != 0) ? fixed : s, (horizontal != 0) ? s : fixed,
                    runCount, runs, angle, threshold);
                if (patternWidth < minimum) {
                    minimum = patternWidth;
                }
                if (compactedCount != runCount) {
                    patternWidth = engine.computeRun((horizontal != 0) ? fixed : s, (horizontal != 0) ? s : fixed,
                        compactedCount, compacted, angle, threshold);
                    if (patternWidth < minimum) {
                        minimum = patternWidth;
                    }
                }
            }
            // narrow the line interval while engines report small elements
            int extra = minimum / 8;
            // Example with lineInterval 5: a minimum of 24 gives extra 3, so lines are taken every
            // 3 and recover becomes 8. After eight lines with extra of at least 5, the step
            // returns to 5. Any line with a smaller extra resets recover to 8.
            if (extra == 0) {
                extra = 1;
            }
            if (extra < lineInterval) {
                recover = 8;
                if (extra < interval) {
                    interval = extra;
                }
            } else if (recover > 0) {
                if (--recover == 0) {
                    interval = lineInterval;
                }
            }
        }

        // Blobs that readers added per thread join the shared lists.
        for (int f = 0; f < engines.size(); f++) {
            ((LineTracker) engines.get(f)).clearScans();
        }
        // retest here for peaks
        if (!scanState.isComputed()) {
            // After the first direction's lines, the peaks are computed. If there are two peaks
            // and the clamped threshold differs, the whole direction is scanned again at the
            // clamped value, and that threshold is returned for later directions.
            scanState.computePeaks();
            if (scanState.hasTwoPeaks()) {
                if (scanState.clampToPeakMidpoint(threshold) != threshold) {
                    threshold = scanAngle(engines, runs, scanState.clampToPeakMidpoint(threshold),
                        0, angle, lineInterval);
                }
            }
        }
        return threshold;
    }

    private int scanAngleThreaded(ArrayList engines, int[] runs, int threshold, int candidateIndex,
                                  int angle, int lineInterval, int threadCount) {
        int fixed = 0;
        int lineCount = 0;
        int length = 0;
        boolean horizontal = false;

        if (angle == 90) {
            fixed = 0;
            horizontal = true;
            lineCount = height;
            length = width;
        } else if (angle == 270) {
            fixed = width - 1;
            horizontal = true;
            lineCount = height;
            length = width;
        } else if (angle == 180) {
            fixed = 0;
            horizontal = false;
            lineCount = width;
            length = height;
        } else if (angle == 360) {
            fixed = height - 1;
            horizontal = false;
            lineCount = width;
            length = height;
        }

        // A count of 0 becomes one worker.
        int threadsNeeded = threadCount;
        if (threadsNeeded == 0) {
            threadsNeeded = 1;
        }
        // Example: 1000 lines over 3 threads give 333 each, so the ranges are 0 to 333 and 333 to
        // 666, and the last one takes the remainder and runs from 666 to 1000.
        int linesPerThread = lineCount / threadsNeeded;
        Thread[] pool = new Thread[threadsNeeded];
        for (int t = 0; t < threadsNeeded; t++) {
            int offset = linesPerThread * t;
            int end = offset + linesPerThread;
            if (t == threadsNeeded - 1) {
                // handle remainder
                end += lineCount % threadsNeeded;
            }
            // Each worker allocates its own run buffers of the caller's length and its own pixel
            // line. The readers, the histogram and this image are shared. Each worker steps from
            // its own range start, so with a step above 1 the sampled lines can differ from a
            // single-thread scan.
            Runnable job = new ScanWorker(this, engines, angle, horizontal, threshold,
                lineInterval, fixed, offset, end, runs.length, length);
            // The index in the thread name tells the workers of one scan apart.
            pool[t] = new Thread(job, "tasbar" + t);
            pool[t].start();
        }

        // An interrupt does not end the wait for the workers; it is kept for the caller.
        boolean interrupted = false;
        // Every worker is joined in turn before clearScans and the peak retest, so these never run
        // while a worker is still scanning.
        for (int t = 0; t < threadsNeeded; t++) {
            while (pool[t].isAlive()) {
                try {
                    pool[t].join();
                } catch (InterruptedException ie) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }

        // The same tail as scanAngle. The retest calls scanAngle, which goes threaded again while
        // threads is above 0.
        for (int f = 0; f < engines.size(); f++) {
            ((LineTracker) engines.get(f)).clearScans();
        }
        if (!scanState.isComputed()) {
            scanState.computePeaks();
            if (scanState.hasTwoPeaks()) {
                if (scanState.clampToPeakMidpoint(threshold) != threshold) {
                    threshold = scanAngle(engines, runs, scanState.clampToPeakMidpoint(threshold),
                        candidateIndex, angle, lineInterval);
                }
            }
        }

        return threshold;
    }

    /**
     * At odd indexes, the dark runs by buildRuns' layout, a one-pixel bright run that follows is
     * merged with that dark run and the next one. Example: 5,3,1,4,6 with length 5 gives 5,8,6 and
     * returns 3.
     */
    private int compressRuns(int[] input, int length, int[] output) {
        int index = 0;
        int target = 0;
        while (index < length) {
            if (index % 2 == 1 && input[index + 1] == 1) { // skip next 2 units
                output[target] = input[index] + 1 + input[index + 2];
                index = index + 3;
            } else {
                output[target] = input[index]; // copy color run
                ++index;
            }
            ++target;
        }
        return target; // run count
    }

    final int buildRuns(int column, int row, int[] runs, int threshold, int angle,
                        int[] pixelLine) { // column is read by vertical scans, row by horizontal ones
        int bit = 0;
        int dim = width;
        int count = 0;
        // prev starts bright, so runs[0] counts leading pixels at or above threshold and is 0 when the
        // line starts dark. Even indexes then hold bright runs and odd ones dark runs.
        int prev = 1;
        runs[0] = 0;
        // The histogram is filled only until its peaks are computed, so it reflects the lines of
        // the first scanned direction. Scan workers share it, so counts are added under its lock.
        boolean updateState = !scanState.isComputed();

        // Rows are filled once with fillRow. When a mask of earlier results exists, the row is
        // passed to it before thresholding; direction 90 then reads it left to right.
        if (angle == 90) { // horizontal orientation - fill pixel array before loop
            luminance.fillRow(row, pixelLine);
            if (partialResults != null) {
                partialResults.markRow(row, pixelLine);
            }
            for (int s = 0; s < dim; s++) {
                int sample = pixelLine[s];
                if (updateState) {
                    synchronized (scanState) {
                        scanState.histogram[sample] += 1;
                    }
                }
                // A sample at or above the threshold is bright. Every change of color starts a new
                // run at the next index.
                bit = sample >= threshold ? 1 : 0;
                if (bit != prev) {
                    prev = (prev == 0) ? 1 : 0;
                    ++count;
                    runs[count] = 0;
                }
                ++runs[count];
            }
        } else if (angle == 270) { // horizontal, backwards

            luminance.fillRow(row, pixelLine);
            if (partialResults != null) {
                partialResults.markRow(row, pixelLine);
            }
            for (int s = 0; s < dim; s++) {
                // Reading the filled row backwards makes runs[0] start at the right edge of the
                // image.
                int sample = pixelLine[dim - 1 - s];
                if (updateState) {
                    synchronized (scanState) {
                        scanState.histogram[sample] += 1;
                    }
                }
                bit = sample >= threshold ? 1 : 0;
                if (bit != prev) {
                    prev = (prev == 0) ? 1 : 0;
                    ++count;
                    runs[count] = 0;
                }
                ++runs[count];
            }
        } else if (angle == 180) {     // vertical, top to bottom
            // Columns are height pixels long and are filled with fillColumn.
            dim = height;
            luminance.fillColumn(column, pixelLine);
            if (partialResults != null) {
                partialResults.markColumn(column, pixelLine);
            }
            for (int s = 0; s < dim; s++) {
                int sample = pixelLine[s];
                if (updateState) {
                    synchronized (scanState) {
                        scanState.histogram[sample] += 1;
                    }
                }
                bit = sample >= threshold ? 1 : 0;
                if (bit != prev) {
                    prev = (prev == 0) ? 1 : 0;
                    ++count;
                    runs[count] = 0;
                }
                ++runs[count];
            }
        } else {     // vertical, backwards

            dim = height;
            luminance.fillColumn(column, pixelLine);
            if (partialResults != null) {
                partialResults.markColumn(column, pixelLine);
            }
            for (int s = 0; s < dim; s++) {
                // Reading the column backwards makes runs[0] start at the bottom row.
                int sample = pixelLine[dim - 1 - s];

                if (updateState) {
                    synchronized (scanState) {
                        scanState.histogram[sample] += 1;
                    }
                }
                bit = sample >= threshold ? 1 : 0;
                if (bit != prev) {
                    prev = (prev == 0) ? 1 : 0;
                    ++count;
                    runs[count] = 0;
                }
                ++runs[count];
            }
        }
        // Example: samples 200,200,50,50,50,200 with threshold 128 give runs 2,3,1, return 3, and set
        // runs[3] to 0.
        ++count; // fill trailing unit
        runs[count] = 0;

        // Example: runs 4,1,3,2 with the trailing zero at index 4 become 8,2. The first three runs
        // merge because the second is one pixel long, and the last run is copied.
        if (despeckleMore) {
            int index = 0;
            int target = 0; // collapse method
            // Whenever the run after the current one is one pixel long, the three runs collapse
            // into one, whatever their color. The array is rewritten in place, which works because
            // target never passes index. The trailing zero is not a run and is left out.
            while (index < count) {
                // merge single units into the neighbouring runs
                if (runs[index + 1] == 1) {
                    runs[target] = runs[index] + 1 + runs[index + 2];
                    index = index + 3;
                } else {
                    runs[target] = runs[index]; // copy color run
                    ++index;
                }
                ++target;
            }
            count = target;
        }
        return count;
    }

    /**
     * Collects run lengths along the line between two points, merging isolated
     * pixels into the previous run.
     */
    final int traceLine(int x, int y, int tx, int ty, int[] runs, int bwHintSp, int bwHintTp) {
        return traceLineWithEdges(x, y, tx, ty, runs, bwHintSp, bwHintTp, true);
    }

    final int traceLineWithEdges(int x1, int y1, int x2, int y2, int[] runs,
                                 int bwHintSp, int bwHintTp, boolean edges) {
        // The threshold starts at the source hint, which applies at the first point.
        int threshold = bwHintSp;
        // the threshold is interpolated between both hints unless they match
        boolean constant = bwHintSp == bwHintTp || x2 - x1 + y2 - y1 == 0;
        // The walk steps along the longer axis every iteration, and steps along the shorter one
        // when the error term drops below zero.
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        boolean xMajor = dx > dy;
        int major;
        int minor;
        if (xMajor) {
            major = dx;
            minor = dy;
        } else {
            major = dy;
            minor = dx;
        }
        // Starting the error at half the major length rounds each minor step to the nearest pixel.
        int error = major / 2;
        int x = x1;
        int y = y1;
        runs[0] = 0;
        int count = 0;
        // color starts dark, so runs[0] counts the leading dark pixels and is 0 when the first
        // pixel is bright.
        int color = 0;
        int lastX = 0;
        int lastY = 0;
        while (true) {
            if (!constant) {
                // Example: hints 100 at the source and 140 at the target over a line of total span
                // 10 give 100 at the start, 120 halfway and 140 at the end.
                threshold = bwHintTp + (bwHintSp - bwHintTp) * (x2 - x + y2 - y)
                    / (x2 - x1 + y2 - y1);
            }
            int bit;
            if (x >= 0 && y >= 0 && x < width && y < height) {
                bit = pixelBit(x, y, threshold);
            } else {
                bit = 1; // off-image assumed to be white
            }
            if (bit != color) {
                color = bit;
                // A one-pixel run whose pixel differs from all eight neighbours is undone when the
                // color changes back. Its pixel joins the run before it, which has the new color.
                // Example: dark 5, one isolated bright pixel, then dark again continues as dark 6.
                // count > 0 protects runs[0].
                if (runs[count] == 1 && count > 0 && edges && isIsolatedPixel(lastX, lastY, threshold)) {
                    --count;
                    ++runs[count]; // merge
                } else {
                    ++count;
                    runs[count] = 0;
                }
            }
            ++runs[count];
            lastX = x;
            lastY = y;
            error -= minor;
            boolean carry = false;
            if (error < 0) {
                carry = true;
                error += major;
            }
            if (xMajor) {
                if (x == x2) {
                    break;
                }
                if (x2 > x1) {
                    x++;
                } else {
                    x--;
                }
                // On a diagonal step the pixel at the new major coordinate and the old minor
                // coordinate is sampled too. This keeps the trace 4-connected, so a thin bar
                // touching the line only at a corner is not skipped.
                if (carry) {
                    // sample the corner pixel before the minor step
                    if (x >= 0 && y >= 0 && x < width && y < height) {
                        bit = pixelBit(x, y, threshold);
                    } else {
                        bit = 1;
                    }
                    if (bit != color) {
                        color = bit;
                        if (runs[count] == 1 && count > 0 && edges && isIsolatedPixel(lastX, lastY, threshold)) {
                            --count;
                            ++runs[count];
                        } else {
                            ++count;
                            runs[count] = 0;
                        }
                    }
                    ++runs[count];
                    lastX = x;
                    lastY = y;
                    if (y2 > y1) {
                        y++;
                    } else {
                        y--;
                    }
                }
            } else {
                if (y == y2) {
                    break;
                }
                if (y2 > y1) {
                    y++;
                } else {
                    y--;
                }
                if (carry) {
                    // sample the corner pixel before the minor step
                    if (x >= 0 && y >= 0 && x < width && y < height) {
                        bit = pixelBit(x, y, threshold);
                    } else {
                        bit = 1;
                    }
                    if (bit != color) {
                        color = bit;
                        if (runs[count] == 1 && count > 0 && edges && isIsolatedPixel(lastX, lastY, threshold)) {
                            --count;
                            ++runs[count];
                        } else {
                            ++count;
                            runs[count] = 0;
                        }
                    }
                    ++runs[count];
                    lastX = x;
                    lastY = y;
                    if (x2 > x1) {
                        x++;
                    } else {
                        x--;
                    }
                }
            }
        }
        // The trailing zero is written after the last run. The returned count is the number of
        // runs, and runs[count] is that zero.
        runs[count + 1] = 0; // whitespace overflow
        ++count;
        return count;
    }

    /**
     * Walks the same line as traceLineWithEdges but without corner samples or isolated-pixel
     * merging. A point is bright if its own pixel or either neighbour across the walk is bright.
     */
    final int traceLineAveraged(int x1, int y1, int x2, int y2, int[] runs, int bwHintSp, int bwHintTp) {
        int threshold = bwHintSp;
        boolean constant = bwHintSp == bwHintTp || x2 - x1 + y2 - y1 == 0;
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        boolean xMajor = dx > dy;
        int major;
        int minor;
        if (xMajor) {
            major = dx;
            minor = dy;
        } else {
            major = dy;
            minor = dx;
        }
        int error = major / 2;
        int x = x1;
        int y = y1;
        runs[0] = 0;
        int count = 0;
        int color = 0;
        while (true) {
            if (!constant) {
                threshold = bwHintTp + (bwHintSp - bwHintTp) * (x2 - x + y2 - y)
                    / (x2 - x1 + y2 - y1);
            }
            int bit;
            // Points within one pixel of the border count as bright, so both neighbours are always
            // read inside the image.
            if (x >= 1 && y >= 1 && x < width - 1 && y < height - 1) {
                int center = pixelBit(x, y, threshold);
                // include both neighbours across the line direction
                if (xMajor) {
                    bit = center + pixelBit(x, y - 1, threshold)
                        + pixelBit(x, y + 1, threshold);
                } else {
                    bit = center + pixelBit(x - 1, y, threshold)
                        + pixelBit(x + 1, y, threshold);
                }
                if (bit > 0) {
                    bit = 1;
                } // binarize
            } else {
                bit = 1; // off-image assumed to be white
            }
            if (bit != color) {
                color = bit;
                ++count;
                runs[count] = 0;
            }
            ++runs[count];
            error -= minor;
            boolean carry = false;
            if (error < 0) {
                carry = true;
                error += major;
            }
            if (xMajor) {
                if (x == x2) {
                    break;
                }
                if (x2 > x1) {
                    x++;
                } else {
                    x--;
                }
                if (carry) {
                    if (y2 > y1) {
                        y++;
                    } else {
                        y--;
                    }
                }
            } else {
                if (y == y2) {
                    break;
                }
                if (y2 > y1) {
                    y++;
                } else {
                    y--;
                }
                if (carry) {
                    if (x2 > x1) {
                        x++;
                    } else {
                        x--;
                    }
                }
            }
        }
        runs[count + 1] = 0; // whitespace overflow
        ++count;
        return count;
    }

    // isolated pixels, check the 8 neighbours of x,y
    private boolean isIsolatedPixel(int x, int y, int bwHint) {
        // Border pixels never count as isolated. Otherwise the result is true only when all eight
        // neighbours have the other color.
        if (x <= 0 || y <= 0 || x >= width - 1 || y >= height - 1) {
            return false;
        }
        int base = pixelBit(x, y, bwHint);
        if (pixelBit(x - 1, y - 1, bwHint) == base) {
            return false;
        }
        if (pixelBit(x, y - 1, bwHint) == base) {
            return false;
        }
        if (pixelBit(x + 1, y - 1, bwHint) == base) {
            return false;
        }
        if (pixelBit(x - 1, y, bwHint) == base) {
            return false;
        }
        if (pixelBit(x + 1, y, bwHint) == base) {
            return false;
        }
        if (pixelBit(x - 1, y + 1, bwHint) == base) {
            return false;
        }
        if (pixelBit(x, y + 1, bwHint) == base) {
            return false;
        }
        if (pixelBit(x + 1, y + 1, bwHint) == base) {
            return false;
        }
        return true;
    }

    // 1 if the sample is at or above the threshold, else 0
    final int pixelBit(int x, int y, int bwHint) {
        // There is no bounds check; every caller in this class tests the coordinates first.
        int sample = luminance.getSample(x, y);
        int bit = 0;
        if (sample < bwHint) {
            bit = 0;
        } else {
            bit = 1;
        }
        return bit;
    }

    final int pixelAt(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            // Any threshold up to 255 treats this value as bright.
            return 255; // off-image assumed to be white
        }
        return luminance.getSample(x, y);
    }

    /**
     * Gives the source chosen by the current decode, either bitmap or grayImage.
     */
    PixelSource getLuminance() {
        return luminance;
    }

    /**
     * Scans a range of rows or columns on its own thread.
     */
    class ScanWorker implements Runnable {
        /**
         * The image whose buildRuns and compressRuns the worker calls; every worker of one scan
         * shares it.
         */
        private GrayImage owner;
        private ArrayList engines;
        private int angle;
        private boolean horizontal;
        /**
         * A single threshold is used for the whole range, with no histogram adjustment inside the
         * worker.
         */
        private int threshold;
        private int stepSize;
        private int fixedCoord;
        /**
         * The lines from rangeStart up to but not including rangeEnd belong to this worker.
         */
        private int rangeStart;
        private int rangeEnd;
        /**
         * The length of the caller's run buffer, used for both of this worker's run arrays.
         */
        private int bufferSize;
        /**
         * The pixel count of one line: width for rows, height for columns.
         */
        private int lineLength;

        ScanWorker(GrayImage owner, ArrayList engines, int angle, boolean horizontal,
                   int threshold, int stepSize, int fixedCoord, int rangeStart, int rangeEnd,
                   int bufferSize, int lineLength) {
            this.owner = owner;
            this.engines = engines;
            this.angle = angle;
            this.horizontal = horizontal;
            this.threshold = threshold;
            this.stepSize = stepSize;
            this.fixedCoord = fixedCoord;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.bufferSize = bufferSize;
            this.lineLength = lineLength;
        }

        /**
         * Same stepping rule as scanAngle, over [rangeStart, rangeEnd). horizontal is true for
         * angles 90 and 270, where s is the row.
         * The peak retest is left to the caller.
         */
        public void run() {
            // Run arrays and the pixel line are private to this worker. Histogram updates in
            // buildRuns are made under the histogram's lock.
            int[] runs = new int[bufferSize];
            int[] compacted = new int[bufferSize];
            int[] pixelLine = new int[lineLength];

            int step = stepSize;
            int recover = 0;
            // The worker starts at rangeStart and steps by the current step, which can shrink and
            // recover as in scanAngle.
            for (int s = rangeStart; s < rangeEnd; s += step) {
                int runCount = owner.buildRuns(horizontal ? fixedCoord : s,
                    horizontal ? s : fixedCoord,
                    runs, threshold, angle, pixelLine);

                int compactedCount = runCount;
                if (threshold == 128) {
                    compactedCount = owner.compressRuns(runs, runCount, compacted);
                }

                // test all interpretations
                int minimum = Integer.MAX_VALUE;
                for (int i = 0; i < engines.size(); i++) {

                    LineTracker engine = (LineTracker) engines.get(i);

                    int patternWidth = engine.computeRun(
                        horizontal ? fixedCoord : s, horizontal ? s : fixedCoord,
                        runCount, runs, angle, threshold);
                    if (patternWidth < minimum) {
                        minimum = patternWidth;
                    }
                    if (compactedCount != runCount) {
                        patternWidth = engine.computeRun(
                            horizontal ? fixedCoord : s, horizontal ? s : fixedCoord,
                            compactedCount, compacted, angle, threshold);
                        if (patternWidth < minimum) {
                            minimum = patternWidth;
                        }
                    }
                }
                int extra = minimum / 8;
                if (extra == 0) {
                    extra = 1;
                }

                // As in scanAngle, a small pattern width narrows the step, and eight lines with
                // wider patterns restore stepSize.
                if (extra < stepSize) {
                    recover = 8;
                    if (extra < step) {
                        step = extra;
                    }
                } else if (recover > 0) {
                    if (--recover == 0) {
                        step = stepSize;
                    }
                }
            }
        }
    }
}
