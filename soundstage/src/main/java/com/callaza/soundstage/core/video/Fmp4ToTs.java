package com.callaza.soundstage.core.video;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Turns a fragmented MP4 into MPEG transport stream bytes.
 *
 * <p>This works at the sample level: it reads {@code trun}/{@code tfhd} and lifts the
 * coded samples straight out of the {@code mdat}, rather than demuxing to elementary
 * streams first. H.264 and H.265 samples arrive length-prefixed and are re-framed
 * with start codes. Audio is wrapped in ADTS.
 *
 * <p>Conversion is lazy and bounded in memory: {@link #convert(Fmp4Init,
 * InputStream)} returns a stream, and each pull reads, converts, and emits
 * <em>one</em> fragment ({@code moof} + {@code mdat}) rather than materialising the
 * whole input first. The PAT/PMT are prepended once per stream, and the continuity
 * counters run continuously across fragments and across streams of one converter.
 */
public final class Fmp4ToTs {

  static final int PACKET_SIZE = 188;
  static final int PMT_PID = 0x1000;
  static final int VIDEO_PID = 0x100;
  static final int AUDIO_PID = 0x101;
  static final int STREAM_TYPE_H264 = 0x1B;
  static final int STREAM_TYPE_HEVC = 0x24;

  private static final byte[] AUD = {0, 0, 0, 1, 9, (byte) 0xF0};
  private static final byte[] HEVC_AUD = {0, 0, 0, 1, 0x46, 0x01, 0x50};
  private static final byte[] START_CODE = {0, 0, 0, 1};
  private static final int NAL_IDR = 5;
  private static final int NAL_SPS = 7;
  private static final int NAL_AUD = 9;
  /** The HEVC IRAP (random access) range. */
  private static final int HEVC_FIRST_IRAP = 16;
  private static final int HEVC_LAST_IRAP = 21;
  private static final int HEVC_VPS = 32;
  private static final int HEVC_AUD_TYPE = 35;

  /** Largest moof, mdat or sample accepted. */
  static final int MAX_BOX_BYTES = 16 * 1024 * 1024;

  private int patCounter;
  private int pmtCounter;
  private int videoCounter;
  private int audioCounter;

  /**
   * Opens a converted stream over {@code segment} with {@code init}. Nothing is read or
   * converted until the first pull; closing the returned stream closes {@code segment}.
   */
  public InputStream convert(Fmp4Init init, InputStream segment) {
    return new Converted(init, segment);
  }

  /** One sample lifted out of a {@code trun}, ready to turn into PES. */
  private record Sample(boolean video, int offset, int size, long dts90, long pts90) {}

  /**
   * Streams converted TS bytes: PAT/PMT first, then one fragment ({@code moof} +
   * {@code mdat}) at a time, so peak memory is one fragment, not the whole input. Owns
   * the underlying reader.
   */
  private final class Converted extends InputStream {

    private final Fmp4Init init;
    private final InputStream in;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private byte[] buffer = new byte[0];
    private int position;
    private boolean tablesWritten;
    private boolean ended;
    /** The last {@code moof} awaiting its {@code mdat}, and how far past it we are. */
    private byte[] moof;
    private long afterMoof;

    Converted(Fmp4Init init, InputStream in) {
      this.init = init;
      this.in = in;
    }

    @Override
    public int read() throws IOException {
      if (!fill()) return -1;
      return buffer[position++] & 0xff;
    }

    @Override
    public int read(byte[] target, int offset, int length) throws IOException {
      // A zero-length read returns 0 without touching the input, as InputStream requires.
      if (length == 0) return 0;
      if (!fill()) return -1;
      int n = Math.min(length, buffer.length - position);
      System.arraycopy(buffer, position, target, offset, n);
      position += n;
      return n;
    }

    @Override
    public void close() throws IOException {
      in.close();
    }

    /**
     * Ensures {@link #buffer} has unread bytes, reading and converting the next
     * fragment when needed. Returns false once the input and pending output are spent.
     */
    private boolean fill() throws IOException {
      // A step that only skips a box leaves pending empty, so this loops until there are bytes or
      // the input has ended.
      while (position >= buffer.length) {
        if (ended) return false;
        pending.reset();
        if (!tablesWritten) {
          tablesWritten = true;
          writeTables(pending);
        }
        step();
        buffer = pending.toByteArray();
        position = 0;
      }
      return true;
    }

    /** Reads one top-level box, acting only on {@code moof}/{@code mdat}. */
    private void step() throws IOException {
      byte[] header = in.readNBytes(8);
      if (header.length == 0) {
        ended = true;
        return;
      }
      if (header.length < 8) {
        throw new EOFException("fragmented MP4 cut short in a box header");
      }
      long size = Integer.toUnsignedLong(ByteBuffer.wrap(header).getInt());
      String type = new String(header, 4, 4, StandardCharsets.ISO_8859_1);
      int headerSize = 8;
      if (size == 1) {
        byte[] large = in.readNBytes(8);
        if (large.length < 8) {
          throw new EOFException("fragmented MP4 cut short in a box header");
        }
        size = ByteBuffer.wrap(large).getLong();
        headerSize = 16;
      }
      // Size 0, a box running to the end of input, is refused as well.
      if (size == 0 || size < headerSize) {
        throw new IOException("box " + type + " has no usable size");
      }
      long contentSize = size - headerSize;

      boolean keep = type.equals("moof") || type.equals("mdat");
      if (!keep) {
        // Other boxes are only skipped to reach the fragments.
        skipBytes(contentSize);
        // Boxes between a moof and its mdat still shift the mdat payload, so their full size is
        // counted.
        if (moof != null) afterMoof += size;
        return;
      }
      if (size > MAX_BOX_BYTES) {
        throw new IOException("box " + type + " is " + size + " bytes");
      }
      // The moof is rebuilt below from its 8-byte header, so only a plain size fits.
      if (type.equals("moof") && headerSize == 16) {
        throw new IOException("a moof with a 64-bit size");
      }
      // contentSize fits an int here because size passed the MAX_BOX_BYTES check.
      byte[] content = in.readNBytes((int) contentSize);
      if (content.length < contentSize) {
        throw new EOFException("fragmented MP4 cut short in " + type);
      }

      if (type.equals("moof")) {
        moof = new byte[(int) size];
        System.arraycopy(header, 0, moof, 0, 8);
        System.arraycopy(content, 0, moof, 8, content.length);
        afterMoof = 0;
      } else if (moof != null) {
        // The fragment is converted as soon as its mdat is in, then discarded.
        try {
          // afterMoof plus the mdat header is the gap from the moof's end to the mdat payload. A
          // 1000-byte moof followed directly by an mdat with an 8-byte header puts the payload at
          // 1008, so a sample with offset 1008 sits at mdat index 0.
          convertChunk(moof, content, (int) (afterMoof + headerSize));
        } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
          throw new IOException("a malformed fragment", e);
        }
        moof = null;
      }
      // An mdat with no moof before it is dropped.
    }

    private void skipBytes(long count) throws IOException {
      while (count > 0) {
        long n = in.skip(count);
        // skip may return 0 before the end, so a single read tells a stall from the end of input.
        if (n <= 0) {
          if (in.read() < 0) throw new EOFException("fragmented MP4 cut short");
          n = 1;
        }
        count -= n;
      }
    }

    /** Turns one {@code moof}/{@code mdat} pair into PES packets, in order. */
    private void convertChunk(byte[] moof, byte[] mdat, int mdatHeader) throws IOException {

      // Where the mdat's data starts, counted from the start of the moof.
      int mdatStart = moof.length + mdatHeader;
      List<Sample> samples = new ArrayList<>();
      int previousEnd = -1;
      for (Fmp4Init.Box traf : Fmp4Init.Box.children(moof, 8, moof.length)) {
        if (traf.is("traf")) previousEnd = trackFragment(moof, traf, samples, previousEnd);
      }
      // Orders the samples of all tracks by decode time.
      samples.sort(Comparator.comparingLong(Sample::dts90));

      // A fragment's audio becomes one PES, so one PTS, with every sample behind it.
      ByteArrayOutputStream audio = new ByteArrayOutputStream();
      long audioPts = -1;
      List<Sample> pictures = new ArrayList<>();
      for (Sample sample : samples) {
        int at = sample.offset() - mdatStart;
        if (at < 0 || at + sample.size() > mdat.length) {
          throw new IOException("a sample outside its mdat");
        }
        if (sample.video()) {
          pictures.add(sample);
          continue;
        }
        // The audio PES takes the PTS of the earliest audio sample by decode time.
        if (audioPts < 0) audioPts = sample.pts90();
        Fmp4Init.Audio audioConfig = init.audio();
        // The ADTS frame length counts its own 7-byte header, which has no CRC because 0xF1 sets
        // protection absent. A 300-byte sample gives 307, spread as 2 + 8 + 3 bits over the next
        // three bytes.
        int length = sample.size() + 7;
        audio.write(0xFF);
        audio.write(0xF1);
        // The 3-bit channel configuration is split: its high bit closes this byte and its low two
        // bits open the next.
        audio.write(
            (audioConfig.profile() << 6)
                | (audioConfig.frequencyIndex() << 2)
                | ((audioConfig.channels() >> 2) & 1));
        audio.write(((audioConfig.channels() & 3) << 6) | ((length >> 11) & 3));
        audio.write((length >> 3) & 0xff);
        // 0x1F and 0xFC set the 11-bit buffer fullness to all ones and leave the raw data block
        // count at zero, meaning one block per frame.
        audio.write(((length & 7) << 5) | 0x1F);
        audio.write(0xFC);
        audio.write(mdat, at, sample.size());
      }
      if (audio.size() > 0) {
        // Audio carries the PCR only when there is no video, matching pcrPid in the PMT.
        writePes(AUDIO_PID, 0xC0, audioPts, -1, audio.toByteArray(), init.video() == null, false);
      }
      for (Sample picture : pictures) {
        writeVideo(mdat, picture.offset() - mdatStart, picture);
      }
    }

    /** Reads one {@code traf}, appending its samples to {@code samples}; returns the data end of its runs. */
    private int trackFragment(byte[] moof, Fmp4Init.Box traf, List<Sample> samples, int previousEnd)
        throws IOException {
      int trackId = -1;
      int tfhdFlags = 0;
      long baseOffset = -1;
      long defaultDuration = -1;
      long defaultSize = -1;
      int defaultFlags = 0;
      long decodeTime = 0;
      List<Fmp4Init.Box> runs = new ArrayList<>();
      for (Fmp4Init.Box box : Fmp4Init.Box.children(moof, traf.contentStart(), traf.end())) {
        ByteBuffer data = box.content(moof);
        if (box.is("tfhd")) {
          tfhdFlags = data.getInt() & 0xFFFFFF;
          trackId = data.getInt();
          if ((tfhdFlags & 0x0001) != 0) baseOffset = data.getLong();
          if ((tfhdFlags & 0x0002) != 0) data.getInt();
          if ((tfhdFlags & 0x0008) != 0) defaultDuration = Integer.toUnsignedLong(data.getInt());
          if ((tfhdFlags & 0x0010) != 0) defaultSize = Integer.toUnsignedLong(data.getInt());
          if ((tfhdFlags & 0x0020) != 0) defaultFlags = data.getInt();
        } else if (box.is("tfdt")) {
          int version = data.get() & 0xFF;
          // Skips the rest of the version and flags word.
          data.position(4);
          decodeTime = version == 1 ? data.getLong() : Integer.toUnsignedLong(data.getInt());
        } else if (box.is("trun")) {
          runs.add(box);
        }
      }
      Fmp4Init.Defaults trex = init.defaults().get(trackId);
      if (defaultDuration < 0) defaultDuration = trex == null ? 0 : trex.duration();
      if (defaultSize < 0) defaultSize = trex == null ? 0 : trex.size();
      if ((tfhdFlags & 0x0020) == 0 && trex != null) defaultFlags = trex.flags();

      // Samples of other tracks are not kept, but their sizes still move the offset forward.
      boolean video = init.video() != null && init.video().trackId() == trackId;
      boolean audio = init.audio() != null && init.audio().trackId() == trackId;
      long timescale =
          video ? init.video().timescale() : audio ? init.audio().timescale() : 1;

      // An explicit base data offset is absolute in the file, which this stream cannot
      // resolve. With default-base-is-moof offsets count from the moof; otherwise a
      // later traf continues where the previous one's data ended.
      if (baseOffset >= 0) {
        throw new IOException("a fragment gives an absolute data offset");
      }
      // Flag 0x020000 is default-base-is-moof. The first traf of a moof also starts at 0.
      int base = (tfhdFlags & 0x00020000) != 0 || previousEnd < 0 ? 0 : previousEnd;
      int dataEnd = base;

      for (Fmp4Init.Box trun : runs) {
        ByteBuffer data = trun.content(moof);
        int versionAndFlags = data.getInt();
        int version = versionAndFlags >>> 24;
        int flags = versionAndFlags & 0xFFFFFF;
        int count = data.getInt();
        // The cap bounds the loop before any of the run's entries are read.
        if (count < 0 || count > 100000) {
          throw new IOException("a run of " + count + " samples");
        }
        // The run's data offset is added to the base. Without one, the run starts where the
        // previous run's data ended.
        int offset = (flags & 0x000001) != 0 ? base + data.getInt() : dataEnd;
        if ((flags & 0x000004) != 0) data.getInt();
        for (int i = 0; i < count; i++) {
          long duration =
              (flags & 0x000100) != 0 ? Integer.toUnsignedLong(data.getInt()) : defaultDuration;
          long size = (flags & 0x000200) != 0 ? Integer.toUnsignedLong(data.getInt()) : defaultSize;
          if ((flags & 0x000400) != 0) data.getInt();
          long composition = 0;
          if ((flags & 0x000800) != 0) {
            // Version 0 stores composition offsets unsigned, version 1 signed.
            composition = version == 0 ? Integer.toUnsignedLong(data.getInt()) : data.getInt();
          }
          if (size > MAX_BOX_BYTES) throw new IOException("a sample of " + size + " bytes");
          if (video || audio) {
            long dts90 = ticks90(decodeTime, timescale);
            long pts90 = ticks90(decodeTime + composition, timescale);
            samples.add(new Sample(video, offset, (int) size, dts90, pts90));
          }
          decodeTime += duration;
          offset += (int) size;
        }
        dataEnd = offset;
      }
      return dataEnd;
    }

    /** Re-frames one video sample and writes it, adding the parameter sets to keyframes that lack them. */
    private void writeVideo(byte[] mdat, int at, Sample sample) throws IOException {
      Fmp4Init.Video videoConfig = init.video();
      ByteArrayOutputStream unit = new ByteArrayOutputStream(sample.size() + 64);
      unit.write(videoConfig.hevc() ? HEVC_AUD : AUD);
      boolean keyframe = false;
      boolean hasSps = false;
      List<int[]> nals = new ArrayList<>();
      int end = at + sample.size();
      for (int pos = at; pos < end; ) {
        if (pos + videoConfig.nalLengthSize() > end) {
          throw new IOException("a NAL size runs past its sample");
        }
        int length = 0;
        for (int i = 0; i < videoConfig.nalLengthSize(); i++) {
          length = (length << 8) | (mdat[pos + i] & 0xff);
        }
        pos += videoConfig.nalLengthSize();
        // A 4-byte length with its top bit set comes out negative here.
        if (length < 0 || pos + length > end) {
          throw new IOException("a NAL runs past its sample");
        }
        if (length > 0) {
          int type = nalType(videoConfig, mdat[pos]);
          if (videoConfig.hevc() ? type >= HEVC_FIRST_IRAP && type <= HEVC_LAST_IRAP : type == NAL_IDR) {
            keyframe = true;
          }
          if (videoConfig.hevc() ? type == HEVC_VPS : type == NAL_SPS) hasSps = true;
          nals.add(new int[] {pos, length});
        }
        pos += length;
      }
      // Parameter sets go after the delimiter and before the sample's own NALs.
      if (keyframe && !hasSps) {
        for (byte[] set : videoConfig.parameterSets()) {
          unit.write(START_CODE);
          unit.write(set);
        }
      }
      for (int[] nal : nals) {
        // The unit starts with its own access unit delimiter already.
        if (nalType(videoConfig, mdat[nal[0]]) == (videoConfig.hevc() ? HEVC_AUD_TYPE : NAL_AUD)) {
          continue;
        }
        unit.write(START_CODE);
        unit.write(mdat, nal[0], nal[1]);
      }
      // A PES without a DTS means DTS = PTS.
      long dts = sample.dts90() == sample.pts90() ? -1 : sample.dts90();
      // Video always carries the PCR on its first packet.
      writePes(VIDEO_PID, 0xE0, sample.pts90(), dts, unit.toByteArray(), true, keyframe);
    }

    /** Appends the PAT and PMT, built from {@link #init} so the streams match the packets. */
    private void writeTables(ByteArrayOutputStream out) {

      // PAT: one program, its PMT on PMT_PID.
      byte[] pat = {0, (byte) 0xB0, 13, 0, 1, (byte) 0xC1, 0, 0, 0, 1, (byte) 0xF0, 0};
      writeSection(out, 0x0000, pat, patCounter++);

      // PMT.
      ByteArrayOutputStream streams = new ByteArrayOutputStream();
      if (init.video() != null) {
        streamEntry(streams, init.video().hevc() ? STREAM_TYPE_HEVC : STREAM_TYPE_H264, VIDEO_PID);
      }
      if (init.audio() != null) streamEntry(streams, 0x0F, AUDIO_PID);
      int pcrPid = init.video() != null ? VIDEO_PID : AUDIO_PID;
      byte[] entries = streams.toByteArray();
      // 9 bytes from the program number through program_info_length, then the entries, then the
      // CRC; with video and audio the 10 entry bytes give 23.
      int sectionLength = 9 + entries.length + 4;
      ByteArrayOutputStream pmt = new ByteArrayOutputStream();
      pmt.write(2);
      pmt.write(0xB0 | (sectionLength >> 8));
      pmt.write(sectionLength & 0xff);
      pmt.write(0);
      pmt.write(1);
      pmt.write(0xC1);
      pmt.write(0);
      pmt.write(0);
      pmt.write(0xE0 | (pcrPid >> 8));
      pmt.write(pcrPid & 0xff);
      pmt.write(0xF0);
      pmt.write(0);
      pmt.write(entries, 0, entries.length);
      writeSection(out, PMT_PID, pmt.toByteArray(), pmtCounter++);
      // The counters are fields of Fmp4ToTs, so each new stream from this converter continues the
      // sequence mod 16.
      patCounter &= 0x0F;
      pmtCounter &= 0x0F;
    }

    private void streamEntry(ByteArrayOutputStream out, int type, int pid) {
      out.write(type);
      out.write(0xE0 | (pid >> 8));
      out.write(pid & 0xff);
      out.write(0xF0);
      out.write(0);
    }

    private void writeSection(ByteArrayOutputStream out, int pid, byte[] section, int counter) {
      byte[] packet = new byte[PACKET_SIZE];
      Arrays.fill(packet, (byte) 0xFF);
      packet[0] = 0x47;
      packet[1] = (byte) (0x40 | (pid >> 8));
      packet[2] = (byte) pid;
      packet[3] = (byte) (0x10 | (counter & 0x0F));
      // Pointer field 0: the section starts right after it.
      packet[4] = 0;
      // One section per packet: the section and its CRC must fit the 183 bytes after the pointer
      // field, and the rest stays 0xFF.
      System.arraycopy(section, 0, packet, 5, section.length);
      int crc = crc32(section);
      int at = 5 + section.length;
      packet[at] = (byte) (crc >>> 24);
      packet[at + 1] = (byte) (crc >>> 16);
      packet[at + 2] = (byte) (crc >>> 8);
      packet[at + 3] = (byte) crc;
      out.write(packet, 0, PACKET_SIZE);
    }

    /**
     * Wraps {@code payload} in one PES and packetises it; only the first packet carries
     * the start indicator, the PCR and the random-access mark.
     */
    private void writePes(
        int pid, int streamId, long pts, long dts, byte[] payload, boolean clock, boolean random) {

      // Each timestamp takes 5 header bytes.
      int headerData = dts >= 0 ? 10 : 5;
      ByteArrayOutputStream pes = new ByteArrayOutputStream(payload.length + 19);
      pes.write(0);
      pes.write(0);
      pes.write(1);
      pes.write(streamId);
      // The 3 counts the two flag bytes and the header length byte that follow the length field.
      int length = 3 + headerData + payload.length;
      // Zero means an unbounded PES. It is always used for video, and for audio only when the
      // length would not fit 16 bits.
      int field = pid != VIDEO_PID && length <= 0xFFFF ? length : 0;
      pes.write(field >> 8);
      pes.write(field & 0xff);
      // Marker bits '10' with data alignment set; the next byte flags PTS only (0x80) or PTS and
      // DTS (0xC0).
      pes.write(0x84);
      pes.write(dts >= 0 ? 0xC0 : 0x80);
      pes.write(headerData);
      timestamp(pes, dts >= 0 ? 0x03 : 0x02, pts);
      if (dts >= 0) timestamp(pes, 0x01, dts);
      pes.write(payload, 0, payload.length);
      byte[] bytes = pes.toByteArray();

      int at = 0;
      boolean first = true;
      while (at < bytes.length) {
        byte[] packet = new byte[PACKET_SIZE];
        packet[0] = 0x47;
        packet[1] = (byte) ((first ? 0x40 : 0) | (pid >> 8));
        packet[2] = (byte) pid;
        // Each PID has its own 4-bit continuity counter, which advances on every packet.
        int counter = pid == VIDEO_PID ? videoCounter++ : audioCounter++;
        videoCounter &= 0x0F;
        audioCounter &= 0x0F;

        boolean pcr = first && clock;
        // Sizes count the adaptation_field_length byte itself: 8 is the length byte, the flags
        // byte and the 6-byte PCR; 2 is the length and flags bytes for a random-access mark alone.
        int adaptation = pcr ? 8 : (first && random ? 2 : 0);
        int room = 184 - adaptation;
        int take = Math.min(room, bytes.length - at);
        int stuffing = room - take;
        // A short last packet is padded inside the adaptation field. With room 184 and 180 bytes
        // left, stuffing 4 becomes adaptation 2 and stuffing 2: length byte, flags byte and two
        // 0xFF, so 4 + 4 + 180 = 188. With one byte to spare, only a zero length byte is written.
        if (stuffing > 0 && adaptation == 0) {
          adaptation = 1;
          stuffing--;
          if (stuffing > 0) {
            adaptation = 2;
            stuffing--;
          }
        }
        int pos = 4;
        if (adaptation > 0) {
          packet[3] = (byte) (0x30 | (counter & 0x0F));
          // The length excludes its own byte, hence adaptation - 1.
          packet[pos++] = (byte) (adaptation - 1 + stuffing);
          if (adaptation - 1 + stuffing > 0) {
            packet[pos++] = (byte) ((first && random ? 0x40 : 0) | (pcr ? 0x10 : 0));
            if (pcr) {
              long base = (dts >= 0 ? dts : pts) & 0x1FFFFFFFFL;
              packet[pos++] = (byte) (base >>> 25);
              packet[pos++] = (byte) (base >>> 17);
              packet[pos++] = (byte) (base >>> 9);
              packet[pos++] = (byte) (base >>> 1);
              // The low bit of the 33-bit base, six reserved ones, then the top bit of a zero
              // 9-bit extension; the next byte is the rest of that extension.
              packet[pos++] = (byte) (((base & 1) << 7) | 0x7E);
              packet[pos++] = 0;
            }
            for (int i = 0; i < stuffing; i++) packet[pos++] = (byte) 0xFF;
          }
        } else {
          packet[3] = (byte) (0x10 | (counter & 0x0F));
        }
        System.arraycopy(bytes, at, packet, pos, take);
        at += take;
        pending.write(packet, 0, PACKET_SIZE);
        first = false;
      }
    }
  }

  private static int nalType(Fmp4Init.Video video, byte first) {
    // H.264 keeps the type in the low 5 bits of the first header byte; HEVC keeps 6 bits after the
    // forbidden zero bit.
    return video.hevc() ? (first >> 1) & 0x3F : first & 0x1F;
  }

  /** Converts a time in {@code timescale} units to 90 kHz ticks, wrapped to the 33-bit PES width. */
  static long ticks90(long time, long timescale) {
    // At timescale 48000, time 96000 gives 96000 * 90000 / 48000 = 180000 ticks. The threshold
    // below is Long.MAX_VALUE / 90000, rounded down.
    long ticks;
    if (timescale == 90000L) {
      ticks = time;
    } else if (Math.abs(time) < 102_481_911_520_608L) {
      // Below this the product fits a long, so the multiply is exact.
      ticks = Math.floorDiv(time * 90000L, timescale);
    } else {
      // Past it the product would overflow, so this goes through a double.
      ticks = (long) Math.floor(time * 90000.0 / timescale);
    }
    // PES timestamps are 33 bits, so they wrap about every 26.5 hours at 90 kHz. A negative result
    // from a signed composition offset wraps to the top of that range.
    return ticks & 0x1FFFFFFFFL;
  }

  private static void timestamp(ByteArrayOutputStream out, int prefix, long ticks) {
    ticks &= 0x1FFFFFFFFL;
    // The 5 bytes hold a 4-bit prefix (2 for a lone PTS, 3 for a PTS beside a DTS, 1 for the DTS),
    // then bits 32-30, 29-15 and 14-0, each group closed by a marker bit.
    out.write((int) ((prefix << 4) | ((ticks >>> 29) & 0x0E) | 0x01));
    out.write((int) (ticks >>> 22) & 0xff);
    out.write((int) (((ticks >>> 14) & 0xFE) | 0x01));
    out.write((int) (ticks >>> 7) & 0xff);
    out.write((int) (((ticks << 1) & 0xFE) | 0x01));
  }

  /** CRC-32/MPEG — the polynomial over the section, i.e. everything after the pointer field. */
  static int crc32(byte[] data) {
    int crc = 0xFFFFFFFF;
    for (byte b : data) {
      crc ^= (b & 0xff) << 24;
      for (int i = 0; i < 8; i++) {
        crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
      }
    }
    return crc;
  }
}
