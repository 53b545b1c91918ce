package gr.lorlador.iit.jinsect;

import java.util.Map;

/** Helpers for n-gram graphs. */
public class utils {

    /** The graph as GraphViz DOT text, each edge labelled with its weight. */
    public static String graphToDot(Map<String, Map<String, Integer>> graph, boolean directed) {
        StringBuilder sb = new StringBuilder(directed ? "digraph {\n" : "graph {\n");
        for (var v : graph.entrySet()) {
            for (var e : v.getValue().entrySet()) {
                sb.append("    ").append(quote(v.getKey())).append(directed ? " -> " : " -- ")
                        .append(quote(e.getKey())).append(" [label=\"").append(e.getValue()).append("\"];\n");
            }
        }
        return sb.append("}").toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
