/*
 * Parses a fixed-layout binary diagnosis record of 1644 bytes into typed fields and exposes them
 * through the DiagnosisView getters. The constructor moves a single cursor through a working copy
 * of the input. It reads an 8-byte header whose flags word decides whether bytes 8 to 1640 are
 * first AES-CBC decrypted in place. It then reads, in order, waveform words, a 32-byte text code,
 * 16-bit counters, timestamps and counts, little-endian floats and small readings; gaps and
 * discarded words are passed by advancing the cursor. All byte decoding goes through ByteCodec,
 * and the four waveform arrays pass through ByteCodec.splitBits12 before any getter returns them.
 * Many other getters return fixed labels, status arrays and constants that do not depend on the
 * input.
 */
package app.crypto.params;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Only the constructor assigns fields in this class, so an instance holds the state of one parsed
 * record from then on.
 */
public class Diagnosis implements DiagnosisView, Serializable {
   /**
    * The constructor sets neither label nor name, so getLabel and getName return null for an
    * object built here.
    */
   private String label;
   private String name;
   /**
    * Becomes true only when the cursor ends at exactly 1644; it also decides whether rawData is
    * kept.
    */
   private boolean complete = false;
   /**
    * The array sizes fix the layout: 96, 96, 72 and 72 words of 4 bytes take 1344 bytes, so the
    * waveforms span offsets 8 to 1352.
    */
   private long[] waveformA = new long[96];
   private long[] waveformB = new long[96];
   private long[] waveformC = new long[72];
   private long[] waveformD = new long[72];
   /**
    * Holds 23 unsigned 16-bit counts. The 8 ratings and 8 level indices are read the same way
    * further on.
    */
   private int[] bucketCounts = new int[23];
   private int[] ratings = new int[8];
   private int[] levelIndices = new int[8];
   /**
    * Third header word. Bit 15 turns on decryption, and the low four bits are mixed into the IV.
    */
   private long flags;
   private String code;
   /**
    * Read from 8 bytes as unsigned 64-bit and held as a BigInteger, because values above
    * Long.MAX_VALUE do not fit in a long.
    */
   private BigInteger serialNumber;
   private long startTime;
   private long endTime;
   private long primaryCount;
   private long secondaryCount;
   private long intervalA;
   private long intervalB;
   private long valueA;
   private long valueB;
   private long valueC;
   private long valueD;
   private long valueE;
   private float scoreF;
   private float scoreG;
   private float scoreH;
   private float scoreI;
   private float scoreJ;
   private float scoreK;
   private float scoreL;
   private float scoreM;
   private float scoreN;
   private float scoreO;
   private float scoreP;
   private float scoreQ;
   private float scoreR;
   private float scoreS;
   private float scoreT;
   private long countU;
   private long readingV;
   private long readingW;
   private long readingX;
   private long readingY;
   private long readingZ;
   private long readingA;
   private long levelJ;
   private long levelL;
   /**
    * Read from offsets 1640 to 1644, after the decrypted region, so it is parsed from the bytes
    * exactly as received.
    */
   private final long sampleCount;
   /**
    * The input as received, not the decrypted buffer; it is set only when complete becomes true
    * and stays null otherwise.
    */
   private byte[] rawData;
   /**
    * These hold the splitBits12 results; the waveform getters return these arrays, not the raw
    * words.
    */
   private long[] normalizedA;
   private long[] normalizedB;
   private long[] normalizedC;
   private long[] normalizedD;

   public Diagnosis(byte[] inputData) {
      // Works on a copy so that decryption can overwrite the body in place without touching the
      // caller's array; every field read below goes through buffer.
      final var buffer = Arrays.copyOf(inputData, inputData.length);
      // Every read is followed by an advance of the same width, so adding or removing a field
      // shifts all offsets after it.
      var startIndex = 0;
      // read but not stored
      ByteCodec.readUInt32(Arrays.copyOfRange(buffer, startIndex, startIndex + 4)).longValue();
      startIndex += 4;
      // Bytes 4 to 6 are also discarded; only the third header word is kept.
      ByteCodec.readUInt16(Arrays.copyOfRange(buffer, startIndex, startIndex + 2)).longValue();
      startIndex += 2;
      flags = ByteCodec.readUInt16(Arrays.copyOfRange(buffer, startIndex, startIndex + 2));
      startIndex += 2;
      // when bit 15 of the flags is set, the bytes after the 8-byte header are AES-encrypted
      if ((flags & 0x8000) != 0) {
         final var key = new byte[16];
         final var iv = new byte[16];
         // Only the low four bits of flags are used: for flags 0x8003 this is 3, and every IV byte
         // is XORed with 3. Records that differ in these bits therefore decrypt with different
         // IVs.
         final var flagsByte = (byte)(flags & 0xFL);
         // placeholder AES key
         final var keyOriginal = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
         final var ivOriginal = new byte[] {70, 13, -4, -5, 72, 98, -2, -21, -124, 87, -41, 5, -63, -118, -19, 32};
         for(int j = 0; j < 16; ++j) {
            iv[j] = ivOriginal[j];
            iv[j] ^= flagsByte;
            key[j] = keyOriginal[j];
            key[j] = (byte) (key[j] ^ 0xBA);
         }
         try
         {
            // NoPadding needs whole 16-byte blocks; 1640 minus 8 gives 1632 bytes, which is 102
            // blocks.
            final var cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // Reads the ciphertext from inputData, which holds the same bytes as buffer at this
            // point. If the input ends before 1640, copyOfRange pads the range with zeros.
            final var data = Arrays.copyOfRange(inputData, startIndex, 1640);
            final var result = cipher.doFinal(data);
            // Writes the 1632 plaintext bytes back over offsets 8 to 1640, so every field read
            // below sees decrypted data.
            System.arraycopy(result, 0, buffer, startIndex, result.length);
         }
         catch (Exception e)
         {
            // Any failure, including one from the copy back, is rethrown as an unchecked exception
            // that carries only the message, with no cause attached.
            throw new RuntimeException("Failed to decode Diagnosis data. Exception: " + e.getMessage());
         }
      }
      // The four waveform blocks are read back to back, and each loop step advances the cursor by
      // 4 bytes.
      int idx;
      for(idx = 0; idx < waveformA.length; ++idx, startIndex += 4)
         waveformA[idx] = ByteCodec.readUInt32(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      for(idx = 0; idx < waveformB.length; ++idx, startIndex += 4)
         waveformB[idx] = ByteCodec.readUInt32(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      for(idx = 0; idx < waveformC.length; ++idx, startIndex += 4)
         waveformC[idx] = ByteCodec.readUInt32(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      for(idx = 0; idx < waveformD.length; ++idx, startIndex += 4)
         waveformD[idx] = ByteCodec.readUInt32(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));

      // The code text takes a fixed 32-byte slot, offsets 1352 to 1384, whatever the length of the
      // text.
      code = ByteCodec.readUtf8(Arrays.copyOfRange(buffer, startIndex, startIndex + 32));
      startIndex += 32;

      // Each unsigned 16-bit value is turned into an int through its decimal string; the largest,
      // 65535, becomes "65535" and then 65535.
      for (var i = 0; i < bucketCounts.length; ++i, startIndex += 2)
         bucketCounts[i] = Integer.valueOf(String.valueOf(ByteCodec.readUInt16(Arrays.copyOfRange(buffer, startIndex, startIndex + 2))));

      // two bytes between the bucket counts and the ratings are skipped
      startIndex += 2;

      // Ratings take offsets 1432 to 1448 and level indices 1448 to 1464.
      for (var i = 0; i < ratings.length; ++i, startIndex += 2)
         ratings[i] = Integer.valueOf(String.valueOf(ByteCodec.readUInt16(Arrays.copyOfRange(buffer, startIndex, startIndex + 2))));

      for (var i = 0; i < levelIndices.length; ++i, startIndex += 2)
         levelIndices[i] = Integer.valueOf(String.valueOf(ByteCodec.readUInt16(Arrays.copyOfRange(buffer, startIndex, startIndex + 2))));

      // The serial number takes offsets 1464 to 1472.
      serialNumber = ByteCodec.readUInt64(Arrays.copyOfRange(buffer, startIndex, startIndex + 8));
      startIndex += 8;
      startTime = ByteCodec.readUInt32(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      endTime = ByteCodec.readUInt32(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      // The two words after endTime are decoded and dropped, but the cursor still has to pass
      // them.
      ByteCodec.readUInt32(Arrays.copyOfRange(buffer, startIndex, startIndex + 4)).longValue();
      startIndex += 4;
      ByteCodec.readUInt32(Arrays.copyOfRange(buffer, startIndex, startIndex + 4)).longValue();
      startIndex += 4;
      primaryCount = ByteCodec.readUInt32(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      secondaryCount = ByteCodec.readUInt32(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      intervalA = ByteCodec.readUInt32(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      // Another discarded word lies between intervalA and intervalB.
      ByteCodec.readUInt32(Arrays.copyOfRange(buffer, startIndex, startIndex + 4)).longValue();
      startIndex += 4;
      intervalB = ByteCodec.readUInt32(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      valueA = ByteCodec.readUInt32(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      valueB = ByteCodec.readUInt32(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      valueC = ByteCodec.readUInt32(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      valueD = ByteCodec.readUInt32(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      valueE = ByteCodec.readUInt32(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      // The 20 bytes after valueE, offsets 1528 to 1548, are skipped without being read.
      startIndex += 16;
      startIndex += 4;
      // Fifteen little-endian floats, scoreF through scoreT, fill offsets 1548 to 1608.
      scoreF = ByteCodec.readFloatLe(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      scoreG = ByteCodec.readFloatLe(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      scoreH = ByteCodec.readFloatLe(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      scoreI = ByteCodec.readFloatLe(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      scoreJ = ByteCodec.readFloatLe(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      scoreK = ByteCodec.readFloatLe(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      scoreL = ByteCodec.readFloatLe(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      scoreM = ByteCodec.readFloatLe(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      scoreN = ByteCodec.readFloatLe(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      scoreO = ByteCodec.readFloatLe(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      scoreP = ByteCodec.readFloatLe(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      scoreQ = ByteCodec.readFloatLe(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      scoreR = ByteCodec.readFloatLe(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      scoreS = ByteCodec.readFloatLe(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      scoreT = ByteCodec.readFloatLe(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      // Two more floats are decoded and dropped, which brings the cursor to 1616.
      ByteCodec.readFloatLe(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      ByteCodec.readFloatLe(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      // Seven unsigned 16-bit readings take offsets 1616 to 1630, and four bytes follow that are
      // skipped.
      countU = ByteCodec.readUInt16(Arrays.copyOfRange(buffer, startIndex, startIndex + 2));
      startIndex += 2;
      readingV = ByteCodec.readUInt16(Arrays.copyOfRange(buffer, startIndex, startIndex + 2));
      startIndex += 2;
      readingW = ByteCodec.readUInt16(Arrays.copyOfRange(buffer, startIndex, startIndex + 2));
      startIndex += 2;
      readingX = ByteCodec.readUInt16(Arrays.copyOfRange(buffer, startIndex, startIndex + 2));
      startIndex += 2;
      readingY = ByteCodec.readUInt16(Arrays.copyOfRange(buffer, startIndex, startIndex + 2));
      startIndex += 2;
      readingZ = ByteCodec.readUInt16(Arrays.copyOfRange(buffer, startIndex, startIndex + 2));
      startIndex += 2;
      readingA = ByteCodec.readUInt16(Arrays.copyOfRange(buffer, startIndex, startIndex + 2));
      startIndex += 2;
      startIndex += 2;
      startIndex += 2;
      // The two single-byte levels sit at offsets 1634 and 1635.
      levelJ = ByteCodec.readUInt8(Arrays.copyOfRange(buffer, startIndex, startIndex + 1));
      startIndex += 1;
      levelL = ByteCodec.readUInt8(Arrays.copyOfRange(buffer, startIndex, startIndex + 1));
      startIndex += 1;
      // four single bytes are skipped
      startIndex += 1;
      startIndex += 1;
      startIndex += 1;
      startIndex += 1;
      sampleCount = ByteCodec.readUInt32(Arrays.copyOfRange(buffer, startIndex, startIndex + 4));
      startIndex += 4;
      // The widths above add up to 1644: 8 for the header, 1344 for the waveforms, 32 for the
      // code, 80 for the 16-bit arrays and their gap, and 180 for the fields from the serial
      // number on.
      if(startIndex == 1644) {
         complete = true;
         // getRawData later drops the last four bytes of this copy.
         rawData = Arrays.copyOf(inputData, inputData.length);
      }
      // Normalization runs whether or not the record is complete.
      normalizedA = ByteCodec.splitBits12(waveformA);
      normalizedB = ByteCodec.splitBits12(waveformB);
      normalizedC = ByteCodec.splitBits12(waveformC);
      normalizedD = ByteCodec.splitBits12(waveformD);
   }

   @Override
   public Report.Status[] getAlertStates() {
      return new Report.Status[] {Report.Status.ATTENTION, Report.Status.ATTENTION, Report.Status.ATTENTION, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK};
   }

   @Override
   public String getCode() {
      return code;
   }

   @Override
   public long[] getWaveformC() {
      return normalizedC;
   }

   @Override
   public long getReadingZ() {
      return readingZ;
   }

   @Override
   public long getReadingV() {
      return readingV;
   }

   @Override
   public long getValueB() {
      return valueB;
   }

   @Override
   public Report.Status[] getStatusStates() {
      return new Report.Status[] {Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.ATTENTION, Report.Status.ATTENTION, Report.Status.ATTENTION};
   }

   @Override
   public float getScoreH() {
      return scoreT;
   }

   @Override
   public long getIntervalA() {
      return intervalA;
   }

   @Override
   public long getLevelJ() {
      return levelJ;
   }

   @Override
   public long[] getWaveformA() {
      return normalizedA;
   }

   @Override
   public long getLevelL() {
      return levelL;
   }

   @Override
   public long getCountU() {
      return countU;
   }

   @Override
   public Report.Status[] getPeriodStates() {
      return new Report.Status[] {Report.Status.ATTENTION, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.OK, Report.Status.ATTENTION};
   }

   @Override
   public BigInteger getSerialNumber() {
      return serialNumber;
   }

   @Override
   public long getReadingA() {
      return readingA;
   }

   @Override
   public long getReadingY() {
      return readingY;
   }

   @Override
   public long[] getWaveformB() {
      return normalizedB;
   }

   @Override
   public float getScoreU() {
      return scoreH;
   }

   @Override
   public float getScoreV() {
      return scoreJ;
   }

   @Override
   public long[] getWaveformD() {
      return normalizedD;
   }

   @Override
   public int[] getLevelIndices() {
      return levelIndices;
   }

   @Override
   public boolean isComplete() {
      return complete;
   }

   @Override
   public float getScoreR() {
      return scoreR;
   }

   @Override
   public float getScoreG() {
      return scoreG;
   }

   @Override
   public float getScoreO() {
      return scoreO;
   }

   @Override
   public String getLabel() {
      return label;
   }

   @Override
   public float getScoreM() {
      return scoreM;
   }

   @Override
   public float getScoreF() {
      return scoreF;
   }

   @Override
   public float getMinRange() {
      return 0F;
   }

   @Override
   public byte[] getRawData() {
      return Arrays.copyOf(rawData, rawData.length - 4);
   }

   @Override
   public long getPrimaryCount() {
      return primaryCount;
   }

   @Override
   public long getReadingW() {
      return readingW;
   }

   @Override
   public long getStartTime() {
      return startTime;
   }

   @Override
   public String[] getScaleLabels() {
      return new String[] {"8e3", "32e3", "131e3", "524e3", "2.1e6", "8M", "32e6", "67e6"};
   }

   @Override
   public float getScoreI() {
      return scoreI;
   }

   @Override
   public int[] getRatings() {
      return ratings;
   }

   @Override
   public long getSampleCount() {
      return sampleCount;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public long getReadingX() {
      return readingX;
   }

   @Override
   public float getScoreS() {
      return scoreS;
   }

   @Override
   public long getValueA() {
      return valueA;
   }

   @Override
   public long getEndTime() {
      return endTime;
   }

   @Override
   public float getScoreL() {
      return scoreL;
   }

   @Override
   public int[] getBucketCounts() {
      return bucketCounts;
   }

   @Override
   public long getValueC() {
      return valueC;
   }

   @Override
   public long getValueE() {
      return valueE;
   }

   @Override
   public long getSecondaryCount() {
      return secondaryCount;
   }

   @Override
   public long getIntervalB() {
      return intervalB;
   }

   @Override
   public int[] getCombinedCounts() {
      return new int[] {bucketCounts[0], bucketCounts[1] + bucketCounts[2] + bucketCounts[3] + bucketCounts[4], bucketCounts[5], bucketCounts[6], bucketCounts[7], bucketCounts[8], bucketCounts[9], bucketCounts[10], bucketCounts[11], bucketCounts[12], bucketCounts[13], bucketCounts[14], bucketCounts[15], bucketCounts[16], bucketCounts[17] + bucketCounts[18] + bucketCounts[19] + bucketCounts[20] + bucketCounts[21] + bucketCounts[22]};
   }

   @Override
   public float getMaxRange() {
      return 13.5F;
   }

   @Override
   public float getDefaultRatio() {
      return 0.5F;
   }

   @Override
   public float getMinScore() {
      return 0F;
   }

   @Override
   public float getDefaultScale() {
      return 2.5F;
   }

   @Override
   public float getScoreP() {
      return scoreP;
   }

   @Override
   public float getScoreN() {
      return scoreN;
   }

   @Override
   public float getScoreK() {
      return scoreK;
   }

   @Override
   public long getValueD() {
      return valueD;
   }

   @Override
   public float getScoreQ() {
      return scoreQ;
   }

   @Override
   public String[] getBucketLimits() {
      return new String[] {"4", "16", "64", "256", "1024", "4096", "16384", "65536"};
   }

   @Override
   public float getDefaultStep() {
      return 4.5F;
   }

   @Override
   public String[] getRangeLabels() {
      return new String[] {"<-20", "-20 to -15", "-15 to -10", "-10 to -5", "-5 to 0", "0 to 5", "5 to 10", "10 to 15", "15 to 20", "20 to 25", "25 to 30", "30 to 35", "35 to 40", "40 to 45", "45 to 50", "50 to 55", "55 to 60", "60 to 65", "65 to 70", "70 to 75", "75 to 80", "80 to 85", ">85"};
   }

   @Override
   public String[] getCategoryLabels() {
      return new String[] {"<-20", "0", "5", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55", "60", ">60"};
   }

   @Override
   public byte[] getData() {
      return rawData;
   }
}
