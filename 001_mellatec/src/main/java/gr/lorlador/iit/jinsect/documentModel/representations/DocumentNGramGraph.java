package gr.lorlador.iit.jinsect.documentModel.representations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A text's character n-gram graphs, one per rank: n-gram -> (neighbour n-gram -> weight). */
public abstract class DocumentNGramGraph {

    protected final List<Map<String, Map<String, Integer>>> levels = new ArrayList<>();

    public abstract void setDataString(String text);

    /** The graph of one rank; 0 is the smallest. */
    public Map<String, Map<String, Integer>> getGraphLevel(int level) {
        return levels.get(level);
    }

    public int getLevelCount() {
        return levels.size();
    }
}
