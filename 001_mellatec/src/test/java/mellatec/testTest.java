package mellatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

/** Runs mellatec.test's main and checks what it prints. */
public class testTest {

    @Test
    public void printsBothGraphsAndBothSimilarities() {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            test.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String out = buf.toString().replace(System.lineSeparator(), "\n");
        String[] graphs = out.split("digraph \\{\n");
        assertEquals(3, graphs.length);
        // "A fine day": 9 distinct bigrams, 15 pairs within 2 -> 30 edges of weight 1
        assertEquals(30, graphs[1].split("\\[label=\"1\"\\]").length - 1);
        assertTrue(graphs[1].contains("\"A \" -> \"fi\" [label=\"1\"];"));
        // "today": 4 bigrams, 5 pairs within 2 -> 10 edges of weight 1
        assertEquals(10, graphs[2].split("\\[label=\"1\"\\]").length - 1);
        assertTrue(graphs[2].contains("\"to\" -> \"da\" [label=\"1\"];"));
        // common edges: da -> ay and ay -> da, so 2 / max(30, 10) in both directions
        String sim = "Sim:" + 2.0 / 30 + "\n";
        assertTrue(out.endsWith("}\n" + sim + sim));
    }
}
