package mellatec;

import gr.lorlador.iit.jinsect.documentModel.comparators.NGramCachedGraphComparator;
import gr.lorlador.iit.jinsect.documentModel.representations.DocumentNGramGraph;
import gr.lorlador.iit.jinsect.documentModel.representations.DocumentNGramSymWinGraph;
import gr.lorlador.iit.jinsect.utils;

public class test {

    static String sS = "A fine day today";
    static String sS1 = "A fine day";
    static String sS2 = "today";
    
    /**
     * Builds n-gram graphs for two short strings, prints them in DOT format
     * and prints their similarity in both directions.
     */
    public static void main(String[] args) {
        //get appropriate representation and comparison models
        DocumentNGramGraph dg1;
        // Both graphs are built with the same parameters, so their n-gram levels line up when they
        // are compared.
        dg1 = new DocumentNGramSymWinGraph(2, 2, 2);
        dg1.setDataString(sS1);
        DocumentNGramGraph dg2;
        dg2 = new DocumentNGramSymWinGraph(2, 2, 2);
        dg2.setDataString(sS2);
        // Only level 0 is printed; with equal first and second parameters this is the sole level
        // built.
        System.out.println(utils.graphToDot(dg1.getGraphLevel(0), true));
        System.out.println(utils.graphToDot(dg2.getGraphLevel(0), true));
        NGramCachedGraphComparator ngc = new NGramCachedGraphComparator();
         // The comparison runs in both directions because the two inputs differ in size, so the
         // result may not be symmetric.
         System.out.println("Sim:"+ngc.getSimilarityBetween(dg1, dg2));
        System.out.println("Sim:"+ngc.getSimilarityBetween(dg2, dg1));
    }
}
