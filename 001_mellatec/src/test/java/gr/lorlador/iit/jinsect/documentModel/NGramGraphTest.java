/*
 * Checks DocumentNGramSymWinGraph's window rule and the bounds of NGramCachedGraphComparator's
 * score. Every test builds its graphs through the graph helper, which fills them from text before
 * any level is read.
 */
package gr.lorlador.iit.jinsect.documentModel;

import static org.junit.Assert.assertEquals;

import gr.lorlador.iit.jinsect.documentModel.comparators.NGramCachedGraphComparator;
import gr.lorlador.iit.jinsect.documentModel.representations.DocumentNGramGraph;
import gr.lorlador.iit.jinsect.documentModel.representations.DocumentNGramSymWinGraph;
import java.util.Map;
import org.junit.Test;

/** The window rule of the graphs and the bounds of their similarity. */
public class NGramGraphTest {

    /**
     * Levels exist only after setDataString runs, so the helper calls it before returning the
     * graph.
     */
    static DocumentNGramGraph graph(int min, int max, int window, String text) {
        DocumentNGramGraph g = new DocumentNGramSymWinGraph(min, max, window);
        g.setDataString(text);
        return g;
    }

    @Test
    public void windowJoinsNeighboursOnBothSidesCountingEachOccurrence() {
        DocumentNGramGraph g = graph(1, 2, 1, "abab");
        // a0-b1, b1-a2, a2-b3 each count once per direction; a0-a2 is beyond the window
        assertEquals(Map.of("a", Map.of("b", 3), "b", Map.of("a", 3)), g.getGraphLevel(0));
        // The bigrams of "abab" are ab0, ba1 and ab2; a window of 1 joins ab0-ba1 and ba1-ab2,
        // giving a weight of 2 in each direction.
        assertEquals(Map.of("ab", Map.of("ba", 2), "ba", Map.of("ab", 2)), g.getGraphLevel(1));
    }

    @Test
    public void equalTextsHaveSimilarityOne() {
        NGramCachedGraphComparator c = new NGramCachedGraphComparator();
        // Identical graphs score min/max = 1 on every edge, so each rank gives edgeCount/edgeCount
        // = 1 and so does their mean.
        assertEquals(1.0, c.getSimilarityBetween(graph(1, 3, 3, "A fine day today"), graph(1, 3, 3, "A fine day today")), 1e-12);
    }

    @Test
    public void textsWithNoCommonNGramHaveSimilarityZero() {
        NGramCachedGraphComparator c = new NGramCachedGraphComparator();
        // With no shared edge, every rank's sum stays 0, so the mean is exactly 0.
        assertEquals(0.0, c.getSimilarityBetween(graph(1, 2, 2, "abcd"), graph(1, 2, 2, "wxyz")), 0);
    }
}
