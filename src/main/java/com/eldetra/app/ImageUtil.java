/*
 * Turns photo bytes from a passport chip into Android bitmaps, and keeps one photo as a file in
 * the app's private files directory. decodeImage chooses a decoder by MIME type. JPEG 2000 goes
 * through the JJ2000 pipeline and then toBitmap. WSQ goes through JNBIS and a grey-to-ARGB copy,
 * and everything else goes to BitmapFactory; undecodable data is reported as IOException.
 * savePersonalPhoto and getPersonalPhotoBitmap share only the file name, and they log I/O errors
 * instead of throwing them.
 */
package com.eldetra.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.jnbis.api.Jnbis;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import colorspace.ColorSpace;
import colorspace.ColorSpaceException;
import icc.ICCProfileException;
import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.fileformat.reader.FileFormatReader;
import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.Coord;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.io.RandomAccessIO;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.synthesis.InverseWT;

/**
 * Decoding of passport chip photos, and the saved copy of the user's photo.
 */
public class ImageUtil {

    /**
     * Name relative to Context.getFilesDir(); savePersonalPhoto writes this file and
     * getPersonalPhotoBitmap reads it back, so both depend on the same value.
     */
    private static final String PERSONAL_PHOTO_FILE = "personal_photo.jpg";

    /**
     * JJ2000 decoder options with their default values (name, value pairs).
     */
    private static final String[] JJ2000_DEFAULTS = ("Cer on Cverber on IcolorSpacedebug off colorspace_debug off"
            + " nocolorspace off cdstr_info off debug off comp_transf on one_tp off poc_quit off m_quit -1"
            + " l_quit -1 ncb_quit -1 parsing on nbytes -1 rate -1 verbose off u off v off").split(" ");

    /**
     * Decodes a chip photo: JPEG, JPEG 2000 (image/jp2) or WSQ (image/x-wsq). Null when there is
     * no photo; IOException when the bytes can't be decoded.
     */
    public static Bitmap decodeImage(Context context, String mimeType, byte[] data) throws IOException {
        // Missing or empty data means there is no photo, which gives a null result rather than an
        // error.
        if (data == null || data.length == 0)
            return null;
        Bitmap bitmap;
        // MIME names are compared case-insensitively; a null or unrecognised type falls through to
        // BitmapFactory, which handles JPEG and the other formats Android can decode.
        if ("image/jp2".equalsIgnoreCase(mimeType) || "image/jpeg2000".equalsIgnoreCase(mimeType))
            bitmap = decodeJpeg2000(data);
        else if ("image/x-wsq".equalsIgnoreCase(mimeType))
            bitmap = decodeWsq(data);
        else
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // BitmapFactory signals bytes it can't decode by returning null, so this check turns that
        // into the IOException the contract promises.
        if (bitmap == null)
            throw new IOException("Can't decode image of type " + mimeType);
        return bitmap;
    }

    public static void savePersonalPhoto(Context context, byte[] data) {
        // The stream replaces any earlier photo; an I/O failure is only logged, so the caller gets
        // no sign that nothing was saved.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), PERSONAL_PHOTO_FILE))) {
            out.write(data);
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    /**
     * The photo saved by savePersonalPhoto, or null.
     */
    public static Bitmap getPersonalPhotoBitmap(Context context) {
        File file = new File(context.getFilesDir(), PERSONAL_PHOTO_FILE);
        if (!file.exists())
            return null;
        // The buffer is sized from the file length so that readFully reads the whole file in one
        // call.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        } catch (IOException e) {
            Logger.logException(e);
            // A read error gives null, the same result as a missing file.
            return null;
        }
        // Also null when the file holds bytes BitmapFactory can't decode.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private static Bitmap decodeWsq(byte[] data) throws IOException {
        org.jnbis.api.model.Bitmap wsq;
        // JNBIS reports bad input with unchecked exceptions; wrapping them keeps decodeImage's
        // single IOException failure path.
        try {
            wsq = Jnbis.wsq().decode(data).asBitmap();
        } catch (RuntimeException e) {
            throw new IOException("WSQ decode failed", e);
        }
        int width = wsq.getWidth();
        int height = wsq.getHeight();
        byte[] gray = wsq.getPixels();
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Java bytes are signed, so the mask gives 0..255; without it 0x80 would become -128
            // and its sign bits would spill into alpha and the other channels.
            int v = gray[i] & 0xff;
            // The grey level is copied into red, green and blue under full alpha, e.g. v = 0x80
            // gives 0xff808080.
            pixels[i] = 0xff000000 | (v << 16) | (v << 8) | v;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * The JJ2000 decoding chain (file format, headers, entropy decoding, dequantisation, inverse
     * wavelet and component transforms, JP2 colour space), read tile by tile into ARGB pixels.
     */
    private static Bitmap decodeJpeg2000(byte[] data) throws IOException {
        ParameterList defaults = new ParameterList();
        // Even indexes are option names and the entry after each is its value.
        for (int i = 0; i < JJ2000_DEFAULTS.length; i += 2)
            defaults.put(JJ2000_DEFAULTS[i], JJ2000_DEFAULTS[i + 1]);
        // The decoder reads its options from pl, which has no entries of its own and so falls back
        // to the defaults list.
        ParameterList pl = new ParameterList(defaults);
        try {
            RandomAccessIO in = new ISRandomAccessIO(new ByteArrayInputStream(data));
            FileFormatReader ff = new FileFormatReader(in);
            ff.readFileFormat();
            // In a JP2 container the codestream starts after the file-format boxes; a bare
            // codestream starts at byte 0.
            in.seek(ff.JP2FFUsed ? ff.getFirstCodeStreamPos() : 0);

            HeaderInfo hi = new HeaderInfo();
            HeaderDecoder hd = new HeaderDecoder(in, pl, hi);
            DecoderSpecs decSpec = hd.getDecoderSpecs();
            // The original bit depth of each component feeds both the dequantiser and the inverse
            // component transform.
            int[] depth = new int[hd.getNumComps()];
            for (int c = 0; c < depth.length; c++)
                depth[c] = hd.getOriginalBitDepth(c);

            BitstreamReaderAgent breader = BitstreamReaderAgent.createInstance(in, hd, pl, decSpec, false, hi);
            // The chain is built inside out: the entropy decoder over the bitstream reader, then
            // ROI descaling, then dequantisation, then the inverse wavelet.
            InverseWT invWT = InverseWT.createInstance(
                    hd.createDequantizer(hd.createROIDeScaler(hd.createEntropyDecoder(breader, pl), pl, decSpec), depth, decSpec),
                    decSpec);
            // Makes the wavelet synthesis produce the resolution level that the bitstream reader
            // delivers.
            invWT.setImgResLevel(breader.getImgRes());
            BlkImgDataSrc src = new InvCompTransf(new ImgDataConverter(invWT, 0), decSpec, depth, pl);
            // Only a JP2 container carries colour-space boxes; the mappers wrap the source in the
            // order channel definition, resampling, palette, colour space.
            if (ff.JP2FFUsed) {
                ColorSpace csMap = new ColorSpace(in, hd, pl);
                src = hd.createChannelDefinitionMapper(src, csMap);
                src = hd.createResampler(src, csMap);
                src = hd.createPalettizedColorSpaceMapper(src, csMap);
                src = hd.createColorSpaceMapper(src, csMap);
            }
            return toBitmap(src);
        } catch (ColorSpaceException | ICCProfileException | RuntimeException e) {
            throw new IOException("JPEG 2000 decode failed", e);
        }
    }

    private static Bitmap toBitmap(BlkImgDataSrc src) {
        int width = src.getImgWidth();
        int height = src.getImgHeight();
        // Grey images have one component; colour ones give red, green and blue first.
        int comps = src.getNumComps() >= 3 ? 3 : 1;
        // Every pixel starts as opaque black so each component can be ORed into its own byte
        // below.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = 0xff000000;

        // Tiles are visited row by row, and each setTile makes that tile current for the getters
        // that follow.
        Coord tiles = src.getNumTiles(null);
        DataBlkInt blk = new DataBlkInt();
        for (int ty = 0; ty < tiles.y; ty++) {
            for (int tx = 0; tx < tiles.x; tx++) {
                src.setTile(tx, ty);
                int tile = src.getTileIdx();
                for (int c = 0; c < comps; c++) {
                    // For bits = 8, max is 255 and levelShift is 128: decoded samples are centred
                    // on zero, and the shift moves them back into 0..255 before clamping.
                    int bits = src.getNomRangeBits(c);
                    int max = (1 << bits) - 1;
                    int levelShift = 1 << (bits - 1);
                    int fixedPoint = src.getFixedPoint(c);
                    // Position of the current tile's component in image pixels: the tile's
                    // upper-left corner minus the image origin, both in component coordinates; a
                    // tile at 256 in an image starting at 0 with no subsampling gives offX = 256.
                    int offX = src.getCompULX(c) - (int) Math.ceil(src.getImgULX() / (double) src.getCompSubsX(c));
                    int offY = src.getCompULY(c) - (int) Math.ceil(src.getImgULY() / (double) src.getCompSubsY(c));
                    // Requests the whole tile-component from its own upper-left corner;
                    // getInternCompData may return a different block, so blk is reassigned and
                    // reused for the next component.
                    blk.ulx = 0;
                    blk.uly = 0;
                    blk.w = src.getTileCompWidth(tile, c);
                    blk.h = src.getTileCompHeight(tile, c);
                    blk = (DataBlkInt) src.getInternCompData(blk, c);
                    int[] values = blk.getDataInt();
                    // Component 0 goes to red (shift 16), 1 to green (8) and 2 to blue (0); a grey
                    // image writes all three channels below.
                    int shift = (comps == 1 ? 0 : 8 * (2 - c));
                    for (int y = 0; y < blk.h; y++) {
                        int py = offY + y;
                        // Rows and columns outside the image are skipped so the pixel index stays
                        // inside the array.
                        if (py < 0 || py >= height)
                            continue;
                        for (int x = 0; x < blk.w; x++) {
                            int px = offX + x;
                            if (px < 0 || px >= width)
                                continue;
                            // Each row of the block starts at blk.offset with stride scanw; the
                            // right shift drops the fixedPoint fraction bits before the level
                            // shift is added.
                            int v = (values[blk.offset + y * blk.scanw + x] >> fixedPoint) + levelShift;
                            v = v < 0 ? 0 : (v > max ? max : v);
                            // Scales to 8 bits: a 12-bit 4095 becomes 4095 >> 4 = 255, and a 1-bit
                            // 1 becomes 1 << 7 = 128.
                            v = bits > 8 ? v >> (bits - 8) : v << (8 - bits);
                            if (comps == 1)
                                pixels[py * width + px] |= (v << 16) | (v << 8) | v;
                            else
                                pixels[py * width + px] |= v << shift;
                        }
                    }
                }
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
