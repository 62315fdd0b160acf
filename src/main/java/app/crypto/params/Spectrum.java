/*
 * Computes summary figures for a sample series in one static call and returns them in a Result.
 * The figures are the scaled minimum and maximum with their difference, the energy of the
 * offset-corrected samples, and the magnitude of their correlation with a fixed sine and cosine.
 */
package app.crypto.params;

public class Spectrum {
   public static Result computeAmplitude(long[] points, long offset, double scale) {
      var count = points.length;
      // Empty input is rejected because min and max start from the first point.
      if (count == 0) {
         throw new IllegalArgumentException();
      } else {
         var min = (double)points[0];
         var max = (double)points[0];
         long[] values;
         var valueCount = (values = points).length;

         int i;
         double value;
         for(i = 0; i < valueCount; ++i) {
            long point = values[i];
            value = (double)point;
            if (value < min) {
               min = value;
            }

            if (value > max) {
               max = value;
            }
         }

         // A negative scale makes scaledMin larger than scaledMax and gives a negative range.
         var scaledMin = min * scale;
         var scaledMax = max * scale;
         var range = scaledMax - scaledMin;
         var adjusted = new long[count];

         for(i = 0; i < count; ++i) {
            adjusted[i] = points[i] - offset;
         }

         var sum1 = 0D;
         for(i = 0; i < count; ++i) {
            sum1 += Math.pow((double)adjusted[i], 2D);
         }

         // Points 3 and 5 with offset 4 and scale 2 give (1 + 1) * 4 = 8.
         var energy = sum1 * Math.pow(scale, 2D);
         double sum2 = count * 1024;
         value = 0D;
         double cosSum = 0D;

         // correlate the offset-corrected samples with a sine and a cosine
         for(i = 0; i < count; ++i) {
            // The angle grows by about 0.5236 radians per sample, so one cycle spans 12 samples.
            var angle = (double)i * 8.333333333333334e-08 * 6.283185307179586E06;
            var sinComponent = Math.sin(angle) * 32767D;
            var cosComponent = Math.cos(angle) * 32767D;
            value += (double)adjusted[i] * sinComponent;
            cosSum += (double)adjusted[i] * cosComponent;
         }

         // Both sums are divided by count times 1024; for 12 samples the divisor is 12288.
         value /= sum2;
         cosSum /= sum2;
         double amplitude = Math.sqrt(Math.pow(value, 2D) + Math.pow(cosSum, 2D));
         return new Result(scaledMin, scaledMax, range, energy, amplitude);
      }
   }

   public static class Result {
      final double min;
      final double max;
      final double range;
      final double energy;
      final double amplitude;

      public Result(double min, double max, double range, double energy, double amplitude) {
         this.min = min;
         this.max = max;
         this.range = range;
         this.energy = energy;
         this.amplitude = amplitude;
      }
   }
}
