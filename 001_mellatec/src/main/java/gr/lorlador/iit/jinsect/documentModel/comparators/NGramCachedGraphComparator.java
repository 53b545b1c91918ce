package gr.lorlador.iit.jinsect.documentModel.comparators;

import gr.lorlador.iit.jinsect.documentModel.representations.DocumentNGramGraph;
import java.util.Map;

/** Value similarity of two n-gram graphs built with the same ranks. */
public class NGramCachedGraphComparator {

    /**
     * Per rank: over the common edges, the sum of min(w1, w2) / max(w1, w2), divided by the
     * larger graph's edge count; the result is the mean over the ranks.
     */
    public double getSimilarityBetween(DocumentNGramGraph a, DocumentNGramGraph b) {
        double total = 0;
        for (int l = 0; l < a.getLevelCount(); l++) {
            Map<String, Map<String, Integer>> ga = a.getGraphLevel(l), gb = b.getGraphLevel(l);
            double sum = 0;
            for (var v : ga.entrySet()) {
                Map<String, Integer> nb = gb.getOrDefault(v.getKey(), Map.of());
                for (var e : v.getValue().entrySet()) {
                    Integer w2 = nb.get(e.getKey());
                    if (w2 != null) {
                        sum += (double) Math.min(e.getValue(), w2) / Math.max(e.getValue(), w2);
                    }
                }
            }
            total += sum / Math.max(edges(ga), edges(gb));
        }
        return total / a.getLevelCount();
    }

    private static int edges(Map<String, Map<String, Integer>> g) {
        return g.values().stream().mapToInt(Map::size).sum();
    }
}
