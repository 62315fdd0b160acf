/*
 * Read-only contract for a decoded diagnosis record, implemented by Diagnosis. It offers getters
 * for the parsed fields, derived arrays, fixed labels and status arrays, display constants and the
 * raw bytes; nothing here changes a record.
 */
package app.crypto.params;

import java.math.BigInteger;

public interface DiagnosisView {
   /**
    * Diagnosis returns fixed arrays here and in getStatusStates and getPeriodStates, unrelated to
    * the parsed bytes.
    */
   Report.Status[] getAlertStates();

   String getCode();

   long[] getWaveformC();

   long getReadingZ();

   long getReadingV();

   long getValueB();

   Report.Status[] getStatusStates();

   float getScoreH();

   long getIntervalA();

   long getLevelJ();

   long[] getWaveformA();

   long getLevelL();

   String[] getBucketLimits();

   long getCountU();

   float getDefaultStep();

   Report.Status[] getPeriodStates();

   BigInteger getSerialNumber();

   long getReadingA();

   long getReadingY();

   long[] getWaveformB();

   float getScoreU();

   float getScoreV();

   float getDefaultRatio();

   long[] getWaveformD();

   float getMaxRange();

   int[] getLevelIndices();

   boolean isComplete();

   float getScoreR();

   float getScoreG();

   float getScoreO();

   String getLabel();

   float getScoreM();

   float getScoreF();

   float getMinRange();

   String[] getRangeLabels();

   /**
    * In Diagnosis, getRawData returns a copy trimmed by four bytes, while getData returns the
    * stored array itself.
    */
   byte[] getRawData();

   String[] getCategoryLabels();

   long getPrimaryCount();

   long getReadingW();

   long getStartTime();

   byte[] getData();

   String[] getScaleLabels();

   float getScoreI();

   int[] getRatings();

   long getSampleCount();

   float getMinScore();

   String getName();

   long getReadingX();

   float getScoreS();

   long getValueA();

   long getEndTime();

   float getScoreL();

   int[] getBucketCounts();

   long getValueC();

   long getValueE();

   long getSecondaryCount();

   long getIntervalB();

   /**
    * Diagnosis folds its 23 bucket counts into 15 values here.
    */
   int[] getCombinedCounts();

   float getDefaultScale();

   float getScoreP();

   float getScoreN();

   float getScoreK();

   long getValueD();

   float getScoreQ();
}
