/*
 * Turns a fragmented MP4 stream into 188-byte MPEG-TS packets on demand, copying the H.264 and AAC
 * payloads as they are. Each convert call wraps the segment in a Converted stream. As that stream
 * is read, it first emits one PAT and one PMT, then reads top-level boxes one at a time. A moof is
 * held until the next mdat, its track fragments become samples with 90 kHz timestamps, and the
 * samples are cut from the mdat and written as PES packets. The continuity counters live on the
 * outer instance, so every stream it returns shares them and they carry on across segments.
 */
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
 * Remuxes one fragmented MP4 segment into an MPEG-TS segment.
 *
 * <p>This class keeps the compressed video and AAC audio untouched: it parses the MP4 boxes, combines each track with
 * {@code trex} defaults, writes Annex B H.264 and ADTS AAC, then emits PAT/PMT plus PES packets. No pixels or PCM
 * samples are ever decoded.</p>
 */
public final class Fmp4ToTs {
  /**
   * Upper bound, 16 MiB, for a kept moof or mdat box and for any one sample; larger ones are
   * refused rather than buffered.
   */
  static final int MAX_BOX_BYTES = 16777216;
  static final int PMT_PID = 0x1000;
  static final int VIDEO_PID = 0x100;
  static final int AUDIO_PID = 0x101;
  static final int PACKET_SIZE = 188;

  /**
   * Access unit delimiter written ahead of every video access unit: a start code, NAL type 9, then
   * primary_pic_type 7 followed by its stop bit.
   */
  private static final byte[] AUD = { 0, 0, 0, 1, 9, (byte) 0xF0 };
  private static final byte[] START_CODE = { 0, 0, 0, 1 };
  private static final int NAL_IDR = 5;
  private static final int NAL_SPS = 7;

  /**
   * Four-bit continuity counters, one per PID, held on the outer object so they carry on across
   * every stream it returns.
   */
  private int patCounter;
  private int pmtCounter;
  private int videoCounter;
  private int audioCounter;

  /** @return a lazy TS view over {@code segment}; it does not decode samples to fill the returned stream */
  public InputStream convert(final Fmp4Init init, final InputStream segment) {
    return new Converted(init, segment);
  }

  /**
   * One sample found in a trun. The offset counts from the first byte of its moof, and both
   * timestamps are already on the 33-bit 90 kHz clock.
   */
  private record Sample(boolean video, int offset, int size, long dts90, long pts90) {
  }

  /**
   * Produces TS bytes lazily: buffer holds the packets made from the last box, position is the
   * next byte to hand out, and pending collects packets while a box is processed.
   */
  private final class Converted extends InputStream {
    private final Fmp4Init init;
    private final InputStream in;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private byte[] buffer = new byte[0];
    private int position;
    private boolean tablesWritten;
    private boolean ended;
    /**
     * The last moof seen, with its 8-byte header, waiting for its mdat. afterMoof counts the bytes
     * of other boxes skipped since it, so the mdat's distance from the moof is known.
     */
    private byte[] moof;
    private long afterMoof;

    Converted(final Fmp4Init init, final InputStream in) {
      this.init = init;
      this.in = in;
    }

    @Override
    public int read() throws IOException {
      if (!fill())
        return -1;
      return buffer[position++] & 0xFF;
    }

    @Override
    public int read(final byte[] target, final int offset, final int length) throws IOException {
      // A zero-length read returns 0 without touching the input, as InputStream requires.
      if (length == 0)
        return 0;
      if (!fill())
        return -1;
      // Returns at most what is left of the current box's packets, so a read can be short even
      // when more input remains.
      final int n = Math.min(length, buffer.length - position);
      System.arraycopy(buffer, position, target, offset, n);
      position += n;
      return n;
    }

    @Override
    public void close() throws IOException {
      in.close();
    }

    /**
     * Refills the buffer with the packets of the next box; returns false once the segment has ended.
     */
    private boolean fill() throws IOException {
      // A box that yields no packets, such as a moof or a skipped box, leaves the buffer empty.
      // The loop therefore keeps stepping until packets appear or the input ends.
      while (position >= buffer.length) {
        if (ended)
          return false;
        pending.reset();
        // The tables go out once per stream, ahead of the first box's packets.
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

    private void step() throws IOException {
      // A clean end of input is accepted only exactly at a box boundary; a partial header is an
      // error.
      final byte[] header = in.readNBytes(8);
      if (header.length == 0) {
        ended = true;
        return;
      }
      if (header.length < 8)
        throw new EOFException("fragmented MP4 cut short in a box header");
      long size = Integer.toUnsignedLong(ByteBuffer.wrap(header).getInt());
      final String type = new String(header, 4, 4, StandardCharsets.ISO_8859_1);
      int headerSize = 8;
      // A size of 1 means a 64-bit size follows and the header is 16 bytes. A size of 0, which
      // means the box runs to the end, is rejected below.
      if (size == 1) {
        final byte[] large = in.readNBytes(8);
        if (large.length < 8)
          throw new EOFException("fragmented MP4 cut short in a box header");
        size = ByteBuffer.wrap(large).getLong();
        headerSize = 16;
      }
      if (size == 0 || size < headerSize)
        throw new IOException("box " + type + " has no usable size");
      final long contentSize = size - headerSize;
      final boolean keep = type.equals("moof") || type.equals("mdat");
      // Other boxes are skipped unread. When one falls between a moof and its mdat, its size is
      // added to afterMoof; for example, a 24-byte free box moves the mdat 24 bytes further from
      // the moof.
      if (!keep) {
        skipBytes(contentSize);
        if (moof != null)
          afterMoof += size;
        return;
      }
      if (size > MAX_BOX_BYTES)
        throw new IOException("box " + type + " is " + size + " bytes");
      // The moof is rebuilt with an 8-byte header below, so a 16-byte header would shift every
      // offset inside it.
      if (type.equals("moof") && headerSize == 16)
        throw new IOException("a moof with a 64-bit size");
      // The cast stays in range because size was already checked against MAX_BOX_BYTES.
      final byte[] content = in.readNBytes((int) contentSize);
      if (content.length < contentSize)
        throw new EOFException("fragmented MP4 cut short in " + type);
      if (type.equals("moof")) {
        // The copy keeps the box header, so child box offsets and trun data offsets count from the
        // moof's first byte.
        moof = new byte[(int) size];
        System.arraycopy(header, 0, moof, 0, 8);
        System.arraycopy(content, 0, moof, 8, content.length);
        afterMoof = 0;
      } else if (moof != null) {
        try {
          // The mdat lies afterMoof bytes past the moof, plus its own header. Buffer and index
          // errors from short or bad boxes are reported as IOException.
          convertChunk(moof, content, (int) (afterMoof + headerSize));
        } catch (final BufferUnderflowException | IndexOutOfBoundsException e) {
          throw new IOException("a malformed fragment", e);
        }
        moof = null;
      }
    }

    /**
     * skip may return 0 before the end, so a single-byte read tells a real end of input apart from
     * a stall.
     */
    private void skipBytes(long count) throws IOException {
      while (count > 0) {
        final long n = in.skip(count);
        if (n <= 0) {
          if (in.read() < 0)
            throw new EOFException("fragmented MP4 cut short");
          count--;
        } else {
          count -= n;
        }
      }
    }

    private void convertChunk(final byte[] moof, final byte[] mdat, final int mdatHeader) throws IOException {
      // mdatStart is the distance from the moof start to the first payload byte, which maps sample
      // offsets into the mdat array. Example: a 600-byte moof and an 8-byte mdat header give 608,
      // so a sample at offset 620 starts at index 12.
      final int mdatStart = moof.length + mdatHeader;
      final List<Sample> samples = new ArrayList<>();
      // previousEnd carries each traf's data end to the next one, for use when a tfhd does not set
      // default-base-is-moof.
      int previousEnd = -1;
      for (final Fmp4Init.Box traf : Fmp4Init.Box.children(moof, 8, moof.length)) {
        if (!traf.is("traf"))
          continue;
        previousEnd = trackFragment(moof, traf, samples, previousEnd);
      }
      // Samples of all tracks are merged in decode order. The sort is stable, so samples with
      // equal DTS keep their trun order.
      samples.sort(Comparator.comparingLong(Sample::dts90));

      // All audio frames of the fragment become one PES, stamped with the first audio sample's
      // PTS.
      final ByteArrayOutputStream audio = new ByteArrayOutputStream();
      long audioPts = -1;
      final List<Sample> pictures = new ArrayList<>();
      for (final Sample sample : samples) {
        final int at = sample.offset() - mdatStart;
        if (at < 0 || at + sample.size() > mdat.length)
          throw new IOException("a sample outside its mdat");
        if (sample.video()) {
          pictures.add(sample);
          continue;
        }
        if (audioPts < 0)
          audioPts = sample.pts90();
        final Fmp4Init.Audio a = init.audio();
        // ADTS frame_length includes the 7-byte header. Example: a 300-byte sample gives 307,
        // written as 0 in the top two bits, 38 in the next byte and 0x7F in the last, whose low
        // five bits begin buffer fullness 0x7FF.
        final int length = sample.size() + 7;
        // 0xFFF1 is the sync word with the MPEG-4 ID, layer 0 and no CRC, which is why the header
        // is 7 bytes.
        audio.write(0xFF);
        audio.write(0xF1);
        // Packs the profile, the sampling frequency index and the top bit of the channel
        // configuration.
        audio.write((a.profile() << 6) | (a.frequencyIndex() << 2) | ((a.channels() >> 2) & 1));
        audio.write(((a.channels() & 3) << 6) | ((length >> 11) & 3));
        audio.write((length >> 3) & 0xFF);
        audio.write(((length & 7) << 5) | 0x1F);
        // Finishes buffer fullness 0x7FF and writes zero extra raw data blocks, so there is one
        // frame per ADTS header.
        audio.write(0xFC);
        audio.write(mdat, at, sample.size());
      }
      if (audio.size() > 0)
        writePes(AUDIO_PID, 0xC0, audioPts, -1, audio.toByteArray(), init.video() == null, false);
      // Video samples follow the audio PES, one PES each, in DTS order.
      for (final Sample picture : pictures)
        writeVideo(mdat, picture.offset() - mdatStart, picture);
    }

    /**
     * Reads one traf's tfhd, tfdt and trun boxes and fills missing defaults from trex. It appends
     * a Sample for each sample of the video or audio track and returns the end offset of its last
     * run.
     */
    private int trackFragment(final byte[] moof, final Fmp4Init.Box traf, final List<Sample> samples, int previousEnd)
        throws IOException {
      int trackId = -1;
      int tfhdFlags = 0;
      long baseOffset = -1;
      long defaultDuration = -1;
      long defaultSize = -1;
      int defaultFlags = 0;
      long decodeTime = 0;
      final List<Fmp4Init.Box> runs = new ArrayList<>();

      for (final Fmp4Init.Box box : Fmp4Init.Box.children(moof, traf.contentStart(), traf.end())) {
        final ByteBuffer b = box.content(moof);
        if (box.is("tfhd")) {
          // The low 24 bits are the tfhd flags; each optional field is present only when its flag
          // is set, and fields appear in this order.
          tfhdFlags = b.getInt() & 0xFFFFFF;
          trackId = b.getInt();
          if ((tfhdFlags & 0x000001) != 0)
            baseOffset = b.getLong();
          // Skips sample_description_index.
          if ((tfhdFlags & 0x000002) != 0)
            b.getInt();
          if ((tfhdFlags & 0x000008) != 0)
            defaultDuration = Integer.toUnsignedLong(b.getInt());
          if ((tfhdFlags & 0x000010) != 0)
            defaultSize = Integer.toUnsignedLong(b.getInt());
          if ((tfhdFlags & 0x000020) != 0)
            defaultFlags = b.getInt();
        } else if (box.is("tfdt")) {
          final int version = b.get() & 0xFF;
          b.position(4);
          decodeTime = version == 1 ? b.getLong() : Integer.toUnsignedLong(b.getInt());
        } else if (box.is("trun")) {
          runs.add(box);
        }
      }

      // Defaults missing from tfhd come from the init segment's trex for this track, or are 0 when
      // there is no trex.
      final Fmp4Init.Defaults trex = init.defaults().get(trackId);
      if (defaultDuration < 0)
        defaultDuration = trex == null ? 0 : trex.duration();
      if (defaultSize < 0)
        defaultSize = trex == null ? 0 : trex.size();
      if ((tfhdFlags & 0x000020) == 0 && trex != null)
        defaultFlags = trex.flags();

      final boolean video = init.video() != null && init.video().trackId() == trackId;
      final boolean audio = init.audio() != null && init.audio().trackId() == trackId;
      // Tracks that are neither video nor audio keep a timescale of 1; their samples are only
      // walked to advance offsets.
      final long timescale = video ? init.video().timescale() : audio ? init.audio().timescale() : 1;
      // Only moof-relative offsets are supported, so a base_data_offset is rejected.
      if (baseOffset >= 0)
        throw new IOException("a fragment gives an absolute data offset");

      // Offsets count from the moof start when default-base-is-moof (0x020000) is set or this is
      // the first traf. Otherwise they continue from where the previous traf's data ended.
      final int base = (tfhdFlags & 0x020000) == 0 && previousEnd >= 0 ? previousEnd : 0;
      int dataEnd = base;
      for (final Fmp4Init.Box trun : runs) {
        final ByteBuffer b = trun.content(moof);
        final int versionAndFlags = b.getInt();
        final int version = versionAndFlags >>> 24;
        final int flags = versionAndFlags & 0xFFFFFF;
        final int count = b.getInt();
        // Bounds the count so a bad trun cannot drive the loop over an arbitrary number of
        // samples.
        if (count < 0 || count > 100000)
          throw new IOException("a run of " + count + " samples");
        // A run with a data offset starts at base plus that offset; otherwise it follows the
        // previous run's data. Example: base 0, data offset 120 and sizes 10 and 20 give offsets
        // 120 and 130, and dataEnd 150.
        int offset = (flags & 0x000001) != 0 ? base + b.getInt() : dataEnd;
        if ((flags & 0x000004) != 0)
          b.getInt();
        for (int i = 0; i < count; i++) {
          final long duration = (flags & 0x000100) != 0 ? Integer.toUnsignedLong(b.getInt()) : defaultDuration;
          final long size = (flags & 0x000200) != 0 ? Integer.toUnsignedLong(b.getInt()) : defaultSize;
          if ((flags & 0x000400) != 0)
            b.getInt();
          long composition = 0;
          if ((flags & 0x000800) != 0)
            composition = version == 0 ? Integer.toUnsignedLong(b.getInt()) : b.getInt();
          if (size > MAX_BOX_BYTES)
            throw new IOException("a sample of " + size + " bytes");
          if (video || audio) {
            // Each sample is converted from the running decode time, so rounding does not
            // accumulate across the run.
            final long dts90 = ticks90(decodeTime, timescale);
            final long pts90 = ticks90(decodeTime + composition, timescale);
            samples.add(new Sample(video, offset, (int) size, dts90, pts90));
          }
          // Every sample advances the decode time and the offset, including samples of other
          // tracks, so later samples stay aligned.
          decodeTime += duration;
          offset += (int) size;
        }
        dataEnd = offset;
      }
      return dataEnd;
    }

    /**
     * Rebuilds one video sample as an Annex B access unit: an AUD, then the parameter sets before
     * a keyframe that lacks its own, then each NAL behind a start code.
     */
    private void writeVideo(final byte[] mdat, final int at, final Sample sample) throws IOException {
      final Fmp4Init.Video v = init.video();
      final ByteArrayOutputStream unit = new ByteArrayOutputStream(sample.size() + 64);
      unit.write(AUD);
      boolean keyframe = false;
      boolean hasSps = false;
      final List<int[]> nals = new ArrayList<>();
      final int end = at + sample.size();
      // The first pass splits the length-prefixed NALs (nalLengthSize bytes, big-endian) and
      // records their positions, so the keyframe check is known before anything is written.
      for (int p = at; p < end;) {
        if (p + v.nalLengthSize() > end)
          throw new IOException("a NAL size runs past its sample");
        int length = 0;
        for (int i = 0; i < v.nalLengthSize(); i++)
          length = (length << 8) | (mdat[p + i] & 0xFF);
        p += v.nalLengthSize();
        // With 4-byte lengths, a value above 2^31-1 turns negative and is caught here.
        if (length < 0 || p + length > end)
          throw new IOException("a NAL runs past its sample");
        // Zero-length NALs are dropped.
        if (length > 0) {
          final int type = mdat[p] & 0x1F;
          if (type == NAL_IDR)
            keyframe = true;
          if (type == NAL_SPS)
            hasSps = true;
          nals.add(new int[] {p, length});
        }
        p += length;
      }
      // SPS and PPS from the init segment are repeated before each IDR picture that carries no
      // SPS, so decoding can start at any keyframe.
      if (keyframe && !hasSps) {
        for (final byte[] sps : v.sps()) {
          unit.write(START_CODE);
          unit.write(sps);
        }
        for (final byte[] pps : v.pps()) {
          unit.write(START_CODE);
          unit.write(pps);
        }
      }
      for (final int[] nal : nals) {
        final int type = mdat[nal[0]] & 0x1F;
        // Existing AUDs are dropped because one has already been written first.
        if (type == 9)
          continue;
        unit.write(START_CODE);
        unit.write(mdat, nal[0], nal[1]);
      }
      // DTS is left out of the PES header when it equals PTS.
      final long dts = sample.dts90() == sample.pts90() ? -1 : sample.dts90();
      // The video PES always carries the PCR on its first packet and sets the random-access flag
      // for keyframes.
      writePes(VIDEO_PID, 0xE0, sample.pts90(), dts, unit.toByteArray(), true, keyframe);
    }

    private void writeTables(final ByteArrayOutputStream out) {
      // PAT section before its CRC: table 0, section_length 13, transport stream id 1, version 0
      // current, and one program, 1, mapped to PMT_PID.
      final byte[] pat = {
          0, (byte) 0xB0, 13, 0, 1, (byte) 0xC1, 0, 0, 0, 1, (byte) (0xE0 | (PMT_PID >> 8)), (byte) PMT_PID
      };
      writeSection(out, 0, pat, patCounter++);
      final ByteArrayOutputStream streams = new ByteArrayOutputStream();
      // Stream type 0x1B is H.264 and 0x0F is AAC in ADTS.
      if (init.video() != null)
        streamEntry(streams, 0x1B, VIDEO_PID);
      if (init.audio() != null)
        streamEntry(streams, 0x0F, AUDIO_PID);
      // The PCR goes on the video PID, or on the audio PID when there is no video.
      final int pcrPid = init.video() != null ? VIDEO_PID : AUDIO_PID;
      final byte[] entries = streams.toByteArray();
      // Counts the nine bytes after section_length, the stream entries and the 4-byte CRC.
      final int sectionLength = 9 + entries.length + 4;
      final ByteArrayOutputStream pmt = new ByteArrayOutputStream();
      pmt.write(2);
      pmt.write(0xB0 | (sectionLength >> 8));
      pmt.write(sectionLength & 0xFF);
      pmt.write(0);
      pmt.write(1);
      pmt.write(0xC1);
      pmt.write(0);
      pmt.write(0);
      pmt.write(0xE0 | (pcrPid >> 8));
      pmt.write(pcrPid & 0xFF);
      pmt.write(0xF0);
      pmt.write(0);
      pmt.write(entries, 0, entries.length);
      writeSection(out, PMT_PID, pmt.toByteArray(), pmtCounter++);
      // The counters wrap to four bits after each use.
      patCounter &= 0xF;
      pmtCounter &= 0xF;
    }

    private void streamEntry(final ByteArrayOutputStream out, final int type, final int pid) {
      out.write(type);
      out.write(0xE0 | (pid >> 8));
      out.write(pid & 0xFF);
      out.write(0xF0);
      out.write(0);
    }

    /**
     * Places one section in a single packet with payload_unit_start set, pointer field 0, the CRC
     * after the section and 0xFF fill. The section plus its CRC must fit in 183 bytes; the PMT
     * here is at most 22 bytes before its CRC.
     */
    private void writeSection(final ByteArrayOutputStream out, final int pid, final byte[] section, final int counter) {
      final byte[] packet = new byte[PACKET_SIZE];
      Arrays.fill(packet, (byte) 0xFF);
      packet[0] = 0x47;
      packet[1] = (byte) (0x40 | (pid >> 8));
      packet[2] = (byte) pid;
      packet[3] = (byte) (0x10 | (counter & 0xF));
      packet[4] = 0;
      System.arraycopy(section, 0, packet, 5, section.length);
      // The CRC covers the section only, not the pointer field.
      final int crc = crc32(section);
      final int at = 5 + section.length;
      packet[at] = (byte) (crc >>> 24);
      packet[at + 1] = (byte) (crc >>> 16);
      packet[at + 2] = (byte) (crc >>> 8);
      packet[at + 3] = (byte) crc;
      out.write(packet, 0, PACKET_SIZE);
    }

    /**
     * Builds one PES packet and splits it into TS packets appended to pending. clock puts a PCR on
     * the first packet, and randomAccess sets that packet's random-access flag.
     */
    private void writePes(final int pid, final int streamId, final long pts, final long dts, final byte[] payload,
        final boolean clock, final boolean randomAccess) {
      // The PES header data is 5 bytes for PTS alone and 10 when DTS follows.
      final int headerData = dts >= 0 ? 10 : 5;
      final ByteArrayOutputStream pes = new ByteArrayOutputStream(payload.length + 19);
      pes.write(0);
      pes.write(0);
      pes.write(1);
      pes.write(streamId);
      final int length = 3 + headerData + payload.length;
      // PES_packet_length counts the three flag bytes, the timestamps and the payload. It is left
      // 0, meaning unbounded, for video and for anything too large for 16 bits.
      final int field = pid == VIDEO_PID || length > 0xFFFF ? 0 : length;
      pes.write(field >> 8);
      pes.write(field & 0xFF);
      // 0x84 holds the marker bits and data_alignment_indicator; the next byte sets PTS only
      // (0x80) or PTS and DTS (0xC0).
      pes.write(0x84);
      pes.write(dts >= 0 ? 0xC0 : 0x80);
      pes.write(headerData);
      // The 4-bit prefix is 0010 for PTS alone, 0011 for a PTS followed by a DTS, and 0001 for the
      // DTS.
      timestamp(pes, dts >= 0 ? 3 : 2, pts);
      if (dts >= 0)
        timestamp(pes, 1, dts);
      pes.write(payload, 0, payload.length);

      final byte[] bytes = pes.toByteArray();
      int at = 0;
      boolean first = true;
      while (at < bytes.length) {
        final byte[] packet = new byte[PACKET_SIZE];
        packet[0] = 0x47;
        packet[1] = (byte) ((first ? 0x40 : 0x00) | (pid >> 8));
        packet[2] = (byte) pid;
        // Every packet advances its PID's counter, which wraps at 16.
        final int counter = pid == VIDEO_PID ? videoCounter++ : audioCounter++;
        videoCounter &= 0xF;
        audioCounter &= 0xF;

        final boolean pcr = first && clock;
        // Adaptation field size: 8 bytes with a PCR (length, flags and a 6-byte PCR), 2 for the
        // random-access flag alone, otherwise none.
        int adaptation = pcr ? 8 : first && randomAccess ? 2 : 0;
        final int room = 184 - adaptation;
        final int take = Math.min(room, bytes.length - at);
        int stuffing = room - take;
        // A short last packet is padded through the adaptation field. If there is none yet, a
        // length byte of 0 absorbs one stuffing byte and a flags byte another. Example: 180 bytes
        // left give stuffing 4, adaptation 2, a length byte of 3, two 0xFF fill bytes and the
        // payload from byte 8.
        if (stuffing > 0 && adaptation == 0) {
          adaptation++;
          stuffing--;
          if (stuffing > 0) {
            adaptation++;
            stuffing--;
          }
        }
        int p = 4;
        if (adaptation > 0) {
          packet[3] = (byte) (0x30 | (counter & 0xF));
          // adaptation_field_length counts everything after the length byte.
          packet[p++] = (byte) (adaptation - 1 + stuffing);
          if (adaptation - 1 + stuffing > 0) {
            packet[p++] = (byte) ((first && randomAccess ? 0x40 : 0) | (pcr ? 0x10 : 0));
            if (pcr) {
              // The PCR base is taken from DTS when present, else from PTS, with a zero extension;
              // 0x7E sets the six reserved bits.
              final long base = (dts >= 0 ? dts : pts) & 0x1FFFFFFFFL;
              packet[p++] = (byte) (base >>> 25);
              packet[p++] = (byte) (base >>> 17);
              packet[p++] = (byte) (base >>> 9);
              packet[p++] = (byte) (base >>> 1);
              packet[p++] = (byte) (((base & 1) << 7) | 0x7E);
              packet[p++] = 0;
            }
            for (int i = 0; i < stuffing; i++)
              packet[p++] = (byte) 0xFF;
          }
        } else {
          packet[3] = (byte) (0x10 | (counter & 0xF));
        }
        System.arraycopy(bytes, at, packet, p, take);
        at += take;
        pending.write(packet, 0, PACKET_SIZE);
        first = false;
      }
    }
  }

  /** Converts media time to MPEG-TS' 90 kHz clock, wrapped to 33 bits, without overflowing the multiplication. */
  static long ticks90(final long time, final long timescale) {
    final long ticks;
    // Example: time 48000 in a 48 kHz timescale gives 90000 ticks. Times too large to multiply
    // exactly use doubles, and the result is masked to 33 bits, so negative values wrap too.
    if (timescale == 90_000) {
      ticks = time;
    } else if (Math.abs(time) < Long.MAX_VALUE / 90_000L) {
      ticks = Math.floorDiv(time * 90_000L, timescale);
    } else {
      ticks = (long) Math.floor(time * 90000.0 / timescale);
    }
    return ticks & 0x1FFFFFFFFL;
  }

  private static void timestamp(final ByteArrayOutputStream out, final int prefix, final long ticks) {
    final long t = ticks & 0x1FFFFFFFFL;
    // Writes the 33-bit value in 5 bytes: the prefix with bits 32-30, then 15 bits, then 15 bits,
    // each group followed by a marker bit of 1.
    out.write((int) ((prefix << 4) | ((t >>> 29) & 0xE) | 1));
    out.write((int) (t >>> 22) & 0xFF);
    out.write((int) (((t >>> 14) & 0xFE) | 1));
    out.write((int) (t >>> 7) & 0xFF);
    out.write((int) (((t << 1) & 0xFE) | 1));
  }

  /** @return the CRC used by MPEG-TS PSI sections */
  static int crc32(final byte[] data) {
    // MPEG-2 CRC-32: polynomial 0x04C11DB7, MSB first, starting from all ones with no final
    // inversion. A section with its CRC appended checks to 0.
    int crc = 0xFFFFFFFF;
    for (final byte datum : data) {
      crc ^= (datum & 0xFF) << 24;
      for (int i = 0; i < 8; i++)
        crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
    }
    return crc;
  }
}
