package lmu.utils.fdr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.FileUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.RegexUtils;
import lmu.utils.UPair;
import lmu.utils.plotting.Line;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.Tuple3;

/**
 * helper class to handle all performance data in one string/object<br>
 * 
 * 
 */
public class PerformanceResult {
    
    
    /**
     * All stored as fractions in 0..1; text forms multiply by 100.
     */
    public double AUROC, AUPRC, PREC, RECALL, F1score;
    
    // ROC curve points
    public Vector<UPair<Double>> roc;
    /**
     * recall to precision points
     */
    public Vector<UPair<Double>> rec2prec = new Vector<>();
    /**
     * number of positive predictions
     */
    public int npred = 0;
    /**
     * number of true positive predictions
     */
    public int pred_true = 0;
    

    /**
     * recall checkpoint for saving precision <br>
     */
    public static final double RECALCHECKPOINT = 0.8;
    
    
    
    /**
     * Precision at the rec2prec point whose recall is closest to RECALCHECKPOINT from at or above;
     * stays 0 if recall never reaches it.
     */
    public double PRECAT80RECALL = 0;
    

    /**
     * recall checkpoint for PRECAT95RECALL
     */
    public static final double RECALCHECKPOINT2 = 0.95;
    
    /**
     * precision at 95% recall
     */
    public double PRECAT95RECALL = 0;
    
    /**
     * title of dataset<br>
     */
    public String title;
    /**
     * number of data points<br>
     */
    public int ndata = 0;
    /**
     * number of true elements<br>
     */
    public int ntrues = 0;
    
    
    /**
     * Only for the parsers, which fill the fields themselves.
     */
    private PerformanceResult(){
        
    }
    
    /**
     * reads a table as written by writeHeader/writeRecord into performance results, keyed by label
     * @param f
     * @return 
     */
    public static HashMap<String, PerformanceResult> readTable(File f){
        HashMap<String, PerformanceResult> res = new HashMap<>();
        Vector<String> lines = FileUtils.getLines(f, true);
        FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t").add("label", "rec", "prec", "F1", "auroc", "auprc");
        ObjectGetter.apply(FileUtils.convertHeadered(lines.iterator(), hr, _hr -> { 
            PerformanceResult pr = new PerformanceResult();
            pr.title = _hr.getString("label");
            // The table holds percent values, so they are divided by 100 to get back fractions.
            pr.RECALL = _hr.getDbl("rec") / 100;
            pr.PREC = _hr.getDbl("prec") / 100;
            pr.F1score = _hr.getDbl("F1") / 100;
            pr.AUROC = _hr.getDbl("auroc") / 100;
            pr.AUPRC = _hr.getDbl("auprc") / 100;
            return pr;
        }), pr -> res.put(pr.title, pr));
        return res;
    }
    
    /**
     * Must match the toString format; the trailing precision at recall may be missing.
     */
    static Pattern pat = Pattern.compile("^(?<title>.+) (?<numdata>\\d+) pred trues: (?<predtrues>\\d+)/(?<numpred>\\d+) \\(ntrues: (?<numtrues>\\d+)\\) pred. E PREC: (?<prec>\\d+\\.\\d+) RECALL: (?<rec>\\d+\\.\\d+) F1: (?<f1>\\d+\\.\\d+) AUROC: (?<auroc>\\d+\\.\\d+) AUPR: (?<aupr>\\d+\\.\\d+)(?: PREC at \\d+\\.\\d+% recall: (?<prec80>\\d+\\.\\d+))?");
    /**
     * 
     * @param s string to construct from
     * @return null if regex did not match, instance otherwise<br>
     */
    public static PerformanceResult parse(String s){
        Matcher m = pat.matcher(s);
        if (!m.find()){
            return null;
        }
        PerformanceResult pr = new PerformanceResult();
        pr.title = m.group("title");
        pr.ndata = RegexUtils.getInt(m, "numdata");
        pr.pred_true = RegexUtils.getInt(m, "predtrues");
        pr.npred = RegexUtils.getInt(m, "numpred");
        pr.ntrues = RegexUtils.getInt(m, "numtrues");
        // Parsed values are percent and are stored as fractions.
        pr.PREC = RegexUtils.getDouble(m, "prec") / 100;
        pr.RECALL = RegexUtils.getDouble(m, "rec") / 100;
        pr.F1score = RegexUtils.getDouble(m, "f1") / 100;
        pr.AUPRC = RegexUtils.getDouble(m, "aupr") / 100;
        pr.AUROC = RegexUtils.getDouble(m, "auroc") / 100;
        if (m.group("prec80") != null) {
            pr.PRECAT80RECALL = RegexUtils.getDouble(m, "prec80") / 100;
        }
        return pr;
    }
    
    /**
     * writes header columns <br>
     * <b>must</b> start with header "label"
     * <br>including other_fields
     * @param pw
     * @param other_fields
     */
    public static void writeHeader(PrintWriter pw, String other_fields){
         pw.printf("label\tprec\trec\tF1\tauroc\tauprc%s\n",  other_fields);
    }
    
    /**
     * writes records<br>
     * <b>must</b> add other_fields if it were passed on writeHeader<br>
     * @param pw
     * @param other_fields 
     */
    public void writeRecord(PrintWriter pw, String other_fields){
         // A PREC of -1, meaning no predictions, is written as 100 rather than -100.
         pw.printf("%s\t%2.3f\t%2.3f\t%2.3f\t%2.3f\t%2.3f%s\n", title,PREC < 0 ? 100 : 100 * PREC, 100 * RECALL,100 * F1score , 100 * AUROC, 100 * AUPRC, other_fields);
    }
     
    public static class PerformancePointInfo {
        
        public double score;
        // percent
        public double recall,precision;
        // true positives up to this rank
        int ntrues;
        // rank (one based)
        int rank = 0;
        public String toString(){
            return String.format("at rank: %d score: %g prec: %2.2f recall: %2.2f = %d trues", rank,  score, precision, recall, ntrues);
        }
        
    }
    
    /**
     * best performance data points (based on reaching specific precision)
     * with at maximum maxscore<br>
     * 
     * first value is the deepest point still reaching prec
     * second value is the last of the following points with higher recall, as long as precision does not decrease
     * @param <A>
     * @param data the data
     * @param sortinfo score to sort with
     * @param label true positive info
     * @param maxscore max score
     * @param prec minimum precision
     * @param filter which data to consider, null for all
     * @return bestperf, bestperf2, each null if it was not found
     */
    public static <A,B extends Number> UPair<PerformancePointInfo> getBestPerformancePoints(Vector<A> data, Function<A,B> sortinfo, Function<A,Boolean> label
        , double maxscore, double prec, Function<A,Boolean> filter){
        // Points are in descending score order, so the filter drops the top scores above maxscore.
        Vector<PerformancePointInfo> pq = ObjectGetter.filter(getPerformancePoints(data, sortinfo, label, filter), _ppi -> _ppi.score <= maxscore);
        // Reversing makes the first match the deepest, lowest-score point that still reaches prec.
        PerformancePointInfo bestperf = ObjectGetter.filterOne(ObjectGetter.reverse(pq, true), _ppi -> _ppi. precision >= prec);
        PerformancePointInfo bestperf2 = null;
        // Follows on from points with more recall than bestperf and stops at the first fall in
        // precision; with no bestperf, all points are considered.
        for (PerformancePointInfo ppi : ObjectGetter.filter(pq, _ppi -> bestperf == null || _ppi.recall > bestperf.recall)){
            if (bestperf2 != null && bestperf2.precision > ppi.precision){
                break;
            }
            bestperf2 = ppi;
        }
        return UPair.createU(bestperf, bestperf2);
    }

    /**
     * performance points for each considered rank, sorted by descending score
     * @param <A>
     * @param data
     * @param sortinfo
     * @param label
     * @param filter which data to consider, null for all
     * @return 
     */
    public static <A,B extends Number> Vector<PerformancePointInfo> getPerformancePoints(Vector<A> data, Function<A,B> sortinfo, Function<A,Boolean> label, Function<A,Boolean> filter){
        Vector<PerformancePointInfo> pq = new Vector<>();
        int ntp = 0;
        // Sorts the caller's vector in place by descending score.
        NumUtils.sort(data, _d -> sortinfo.apply(_d), false);
        // Recall uses all trues, including those the filter excludes, so recall may stay below
        // 100.
        int ntrues = ObjectGetter.filteredSize(data, _d -> label.apply(_d));
        double npred = 0;
        for (int i = 0; i < data.size(); ++i){
            // only for filtered data
            if (filter != null && !filter.apply(data.get(i))){
                continue;
            }
            npred += 1;
            boolean is_true = label.apply(data.get(i));
            ntp += is_true ? 1 : 0;
            double score = sortinfo.apply(data.get(i)).doubleValue();
            double _prec = ntp / npred;
            PerformancePointInfo ppi = new PerformancePointInfo();
            // The rank counts skipped, filtered items too, while precision counts only considered
            // items.
            ppi.rank = i + 1;
            ppi.score = score;
            // Zero trues gives NaN or infinite recall.
            ppi.recall = 100 * ntp / (double) ntrues;
            ppi.precision = 100 * _prec;
            ppi.ntrues = ntp;
            pq.add(ppi);
        }
        return pq;
    }
    
    /**
     * walks the data by descending score and returns precision and recall just before the precision falls below prec<br>
     * @param data
     * @param sortinfo score to sort with
     * @param label true positive info
     * @param minscore scores below are skipped
     * @param prec expected precision
     * @return precision, recall (percent) or null if precision never falls below prec
     */
    public static <A,B extends Number> UPair<Double> getScoreCutoffForPrec(Vector<A> data, Function<A,B> sortinfo, Function<A,Boolean> label, double minscore, double prec){
        int ntp = 0;
        NumUtils.sort(data, _d -> sortinfo.apply(_d), false);
        int ntrues = ObjectGetter.filteredSize(data, _d -> label.apply(_d));
        for (int i = 0; i < data.size(); ++i){
            boolean is_true = label.apply(data.get(i));
            ntp += is_true ? 1 : 0;
            double score = sortinfo.apply(data.get(i)).doubleValue();
            // Skipped items still added to ntp above and still count in the index i used as the
            // denominator.
            if (score < minscore){
                continue;
            }
            double _prec = ntp / (1 + (double) i);
            if (!(_prec >= prec)){
                // Undoes the current item so the result is for the prefix before it, the i items
                // at indices 0..i-1; i==0 gives a 0/0 precision.
                ntp -= is_true ? 1 : 0;
                return UPair.createU(100 *ntp / (double) i, 100 * ntp / (double) ntrues); 
            }
        }
        return null;
    }
    
    /**
     * 
     * @param title
     * @return 
     */
    public PerformanceResult setTitle(String title){
        this.title = title;
        return this;
    }
    
    /**
     * <br>
     * @param title plot title
     * @param data measured data <br>
     * @param sortinfo score to rank by
     * @param label true yes or no info
     * @param reverse sort direction of the scores
     * @param was_called passed data was predicted as correct
     * @param rank_setter for ranks to set 
     */
    public <A, B extends Number> PerformanceResult(String title, Vector<A> data,  Function<A,B> sortinfo, Function<A,Boolean> label, boolean reverse, Function<A,Boolean> was_called, BiConsumer<A,Integer> rank_setter){
        this(title, data, sortinfo, label, reverse, was_called, rank_setter, false, RocInfo.PerformanceEvaluationStrategy.AVERAGE);
    }

    /**
     * <br>
     * @param title plot title
     * @param data measured data <br>
     * @param sortinfo score to rank by
     * @param label true yes or no info
     * @param reverse sort direction of the scores
     * @param was_called passed data was predicted as correct
     * @param rank_setter for ranks to set 
     * @param verbose
     */
    public <A, B extends Number> PerformanceResult(String title, Vector<A> data,  Function<A,B> sortinfo, Function<A,Boolean> label, boolean reverse, Function<A,Boolean> was_called, BiConsumer<A,Integer> rank_setter, boolean verbose){
        this(title, data, sortinfo, label, reverse, was_called, rank_setter, verbose, RocInfo.PerformanceEvaluationStrategy.AVERAGE);
    }
    
    /**
     * constructor<br>
     * @param title
     * @param data
     * @param sortinfo score to rank by
     * @param label true yes or no info
     * @param reverse sort direction of the scores
     * @param was_called
     * @param rank_setter
     * @param verbose 
     * @param evalStrategy
     */
    public <A, B extends Number> PerformanceResult(String title, Vector<A> data,  Function<A,B> sortinfo, Function<A,Boolean> label, boolean reverse, Function<A,Boolean> was_called, BiConsumer<A,Integer> rank_setter, boolean verbose, RocInfo.PerformanceEvaluationStrategy evalStrategy){
        this.ndata = data.size();
        this.title = title;
        ntrues = ObjectGetter.filteredSize(data, _d -> label.apply(_d));
        // Sorted by score; the direction follows reverse. The triple keeps the label, the score
        // and the original object.
        Vector<Tuple3<Boolean,Double,A>> converted = NumUtils.sort(ObjectGetter.map(data, _d -> Tuple3.create(label.apply(_d), sortinfo.apply(_d).doubleValue(), _d)), _t -> _t.get1(), reverse);
        
        if (rank_setter != null){
            // Ranks are one based in sorted order.
            ObjectGetter.applyIndex(data.size(), _i -> rank_setter.accept(converted.get(_i).get2(), _i + 1));
        }
        // Not used by the code below.
        double factor = reverse ? 1 : -1;
        // aupr uses sorted data
        AUPRC = RocInfo.calcAUPR(ObjectGetter.map(converted, _t -> Pair.create(_t.get0(), _t.get1())), verbose, rec2prec, true, reverse, evalStrategy);
        // The copy is sorted by distance to the checkpoint, leaving rec2prec itself in curve
        // order.
        Vector<UPair<Double>> r2p_around_checkpoint = NumUtils.sort(ObjectGetter.cloneVector(ObjectGetter.filter(rec2prec, _p -> _p.getFirst() >= RECALCHECKPOINT)), _p -> Math.abs(_p.getFirst() - RECALCHECKPOINT),true);
        if (r2p_around_checkpoint.size() > 0){
            PRECAT80RECALL = ((UPair<Double>) r2p_around_checkpoint.get(0)).getSecond();
        }
        Vector<UPair<Double>> r2p_around_checkpoint2 = NumUtils.sort(ObjectGetter.cloneVector(ObjectGetter.filter(rec2prec, _p -> _p.getFirst() >= RECALCHECKPOINT2)), _p -> Math.abs(_p.getFirst() - RECALCHECKPOINT2),true);
        if (r2p_around_checkpoint2.size() > 0){
            PRECAT95RECALL = ((UPair<Double>) r2p_around_checkpoint2.get(0)).getSecond();
        }
        
        RocInfo ri = new RocInfo();
        AUROC = ri.calc_roc_own(ObjectGetter.map(converted, _t -> Pair.create(_t.get1(), _t.get0())), true, reverse, evalStrategy);
        this.roc = ri.getData();
        // Shadows the field with the same count, here taken from the sorted triples.
        int ntrues = ObjectGetter.filteredSize(converted, _c -> _c.getFirst());
        // labels of the predicted data
        Vector<Boolean> predicted = ObjectGetter.filter_and_map(data, _d -> was_called.apply(_d), (_d) -> label.apply(_d));
        npred = predicted.size();
        pred_true = (int) ObjectGetter.filteredSize(predicted, _b -> _b);
        // -1 marks no predictions and 0 true labels.
        PREC = predicted.size () == 0 ?  -1 : (pred_true + 0) / (double) predicted.size();
        RECALL = (ntrues == 0) ?  -1 : (pred_true + 0)/ (double) ntrues;
        // The -1 of PREC is clamped to 0, but the -1 of RECALL is not; when both are 0 the result
        // is 0.
        F1score = (Math.max(0, PREC) + RECALL) == 0 ? 0 : 2 * ((Math.max(0, PREC) * RECALL) / (Math.max(0, PREC) + RECALL));
    }
    
    /**
     * draws AUROC
     * @param pc
     * @return 
     */
    public Line drawAUROC(PlotCreator pc){
        return drawAUROC(pc, title);
    }
    
    /**
     * @param pc
     * @param label prepended label
     * @return
     */
    public Line drawAUROC(PlotCreator pc, String label){
        return drawLine(pc, label, true);
    }
    
    /**
     * draws AUPR
     * @param pc
     * @return 
     */
    public Line drawAUPR(PlotCreator pc){
        return drawAUPR(pc, title);
    }
    
    /**
     * 
     * @param pc
     * @param label
     * @return 
     */
    public Line drawAUPR(PlotCreator pc, String label){
        return drawLine(pc, label, false);
    }
    
    /**
     * 
     * @param pc 
     * @param label prepended label
     * @param auroc true for the ROC curve, false for recall to precision
     */
    Line drawLine(PlotCreator pc,String label, boolean auroc){
        double val = auroc ? AUROC : AUPRC;
        
        // The area is printed in percent.
        String plabel = String.format("%s %s: %2.3f", label, auroc ? "AUROC" : "AUPRC", 100 * val);
        Vector<UPair<Double>> d = auroc ? roc : rec2prec;
        return pc.line(plabel, IteratorUtils.rangev(d.size()),  _i -> d.get(_i).getFirst(), _i -> d.get(_i).getSecond());
    }

    /**
     * 
     * @param pc
     * @param results
     * @return buffered image of AUROCs
     */
    public static BufferedImage drawAUROC(PlotCreator pc, Vector<PerformanceResult> results){
        return draw(pc, true, results);
    }
    
   /**
    * 
    * @param pc
    * @param results
    * @return buffered image of AUROCs
    */
    public static BufferedImage drawAUROC(PlotCreator pc, PerformanceResult ... results){
        return draw(pc, true, results);
    }

    /**
     * 
     * @param pc
     * @param results
     * @return buffered image of AUPRCs
     */
    public static BufferedImage drawAUPR(PlotCreator pc, PerformanceResult ... results){
        return draw(pc, false, results);
    }

    /**
     * 
     * @param pc
     * @param results
     * @return buffered image of AUPRCs
     */
    public static BufferedImage drawAUPR(PlotCreator pc, Vector<PerformanceResult> results){
        return draw(pc, false, results);
    }

    
    
    static BufferedImage draw(PlotCreator inpc, boolean auroc, PerformanceResult ... results){
        return draw(inpc,auroc, ObjectGetter.toVector(results));
    }
    
    static BufferedImage draw(PlotCreator inpc, boolean auroc, Vector<PerformanceResult> results){
        // Only a PlotCreator made here is destroyed; a caller's one is left open.
        boolean destroy = inpc == null;
        PlotCreator pc = inpc != null ? inpc : new PlotCreator();
        for (PerformanceResult pr : results){
            pr.drawLine(pc, pr.title, auroc);
        }
        if (auroc){
            pc.setLabels("TPR", "FPR", "bottomleft");
        } else {
            pc.setLabels("RECALL", "PREC", "bottomleft");
        }
        BufferedImage bim = pc.getImage();
        if (destroy){
            pc.destroy();
        }
        return bim;
    }
    
    @Override
    public String toString(){
        // Must keep the layout that the pattern above parses.
        return String.format("%s %d pred trues: %d/%d (ntrues: %d) pred. E PREC: %2.3f RECALL: %2.3f F1: %2.3f AUROC: %2.3f AUPR: %2.3f PREC at %2.2f%% recall: %2.2f", title, ndata, pred_true, npred, ntrues, 100 * PREC, 100 * RECALL, 100*F1score, 100 * AUROC, 100 * AUPRC,100 *RECALCHECKPOINT, 100 * PRECAT80RECALL);
    }
    
    public static void main(String[] args){
        String TEST = "msqRob 7272 pred trues: 719/766 (ntrues: 728) pred. E PREC: 93.864 RECALL: 98.764 F1: 96.252 AUROC: 99.781 AUPR: 99.203 PREC at 80.00% recall: 99.83";
        System.out.printf("%s\n", parse(TEST));
    }
}
