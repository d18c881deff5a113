package ru.dalretra.android.suggest;

import java.util.List;

/**
 * Statistics of a tag's sums over consecutive periods.
 */
public class TagDynamics {

    /**
     * Returns {mean, max, standard deviation} of values; weights, when given, weigh each value
     * (same order and size). An empty list gives {0, 0, 0}.
     */
    public static double[] getStatistics(List<? extends Number> values, List<? extends Number> weights) {
        double[] result = new double[]{0, 0, 0};
        if (values.size() == 0) {
            return result;
        }
        double sum = 0;
        double weightSum = 0;
        double max = -Double.MAX_VALUE;
        for (int i = 0; i < values.size(); i++) {
            double value = values.get(i).doubleValue();
            double weight = weights != null ? weights.get(i).doubleValue() : 1;
            sum += weight * value;
            weightSum += weight;
            max = Math.max(max, value);
        }
        double mean = sum / weightSum;
        double deviation = 0;
        for (int i = 0; i < values.size(); i++) {
            double value = values.get(i).doubleValue() - mean;
            deviation += (weights != null ? weights.get(i).doubleValue() : 1) * value * value;
        }
        result[0] = mean;
        result[1] = max;
        result[2] = Math.sqrt(deviation / weightSum);
        return result;
    }
}
