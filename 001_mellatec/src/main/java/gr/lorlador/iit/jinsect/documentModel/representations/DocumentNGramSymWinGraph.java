package gr.lorlador.iit.jinsect.documentModel.representations;

import java.util.LinkedHashMap;
import java.util.Map;

/** N-gram graphs whose window reaches both sides of each n-gram. */
public class DocumentNGramSymWinGraph extends DocumentNGramGraph {

    private final int minRank, maxRank, window;

    public DocumentNGramSymWinGraph(int minRank, int maxRank, int window) {
        this.minRank = minRank;
        this.maxRank = maxRank;
        this.window = window;
    }

    /**
     * Each n-gram occurrence gets an edge, weight 1 per time, to every n-gram occurrence whose
     * start lies 1 to window characters before or after its own; so a pair of occurrences within
     * the window adds 1 to the edge in each direction.
     */
    @Override
    public void setDataString(String text) {
        levels.clear();
        for (int n = minRank; n <= maxRank; n++) {
            Map<String, Map<String, Integer>> g = new LinkedHashMap<>();
            int count = text.length() - n + 1;
            for (int i = 0; i < count; i++) {
                Map<String, Integer> out = g.computeIfAbsent(text.substring(i, i + n), k -> new LinkedHashMap<>());
                for (int j = Math.max(0, i - window); j <= Math.min(count - 1, i + window); j++) {
                    if (j != i) {
                        out.merge(text.substring(j, j + n), 1, Integer::sum);
                    }
                }
            }
            levels.add(g);
        }
    }
}
