package lmu.utils.fdr;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;

/**
 * Benjamini-Hochberg p-value adjustment and cutoff correction
 *
 */
public class BenjaminiHochberg  {

    
    
    /**
     * for submitted pvalues
     * 
     * BH function
     * 
     * converts a vector of P-values to
     * adjusted P-values (in the same order) using the BH method.
     * 
     * @param values
     * @return adjusted pvalues
     */
    public static Vector<Double> getAdjustedPvalues(Vector<Double> values){
        return getAdjustedPvalues(values.size(), values.iterator());
    }
    
    /**
     * for mapped values<br>
     * applys results via applyer<br>
     * 
     * @param <A>
     * @param iterable values to adjust
     * @param mapget how to get a number out of values
     * @param applyer how to return result to the object
     */
    public static <A> void adjust_pvalues(Vector<A> iterable, ObjectGetter.MapGetter<A,Double> mapget, ObjectGetter.Applyer<Pair<A,Double>> applyer){
        adjust_pvalues(iterable.size(), iterable,mapget, applyer);
    }
    
    /**
     * for mapped values<br>
     * applys results via applyer<br>
     * 
     * @param <A>
     * @param n number of tests
     * @param iterable values to adjust
     * @param mapget how to get a number out of values
     * @param applyer how to return result to the object
     */
    public static <A> void adjust_pvalues(int n, Vector<A> iterable, ObjectGetter.MapGetter<A,Double> mapget, ObjectGetter.Applyer<Pair<A,Double>> applyer){
        Vector<Double> pvalues = getAdjustedPvalues(n, ObjectGetter.map(iterable, o -> mapget.get(o)).iterator());
        ObjectGetter.applyIndex(pvalues.size(), i -> applyer.apply(Pair.create(iterable.get(i), pvalues.get(i))));
    }
     
    /**
     * adjusted pvalues in the order of the iterator<br>
     * 
     * @param n number of tests
     * @param iterator pvalues
     * @return adjusted pvalues
     */
    public static Vector<Double> getAdjustedPvalues(int n, Iterator<Double> iterator){
        return getAdjustedPvalues(n, iterator, v -> v, null);
    }
    
    /**
     * NaN and +-inf values are treated as 1.0
     * @param <A> class 
     * @param n number of tests
     * @param iterator iterator of values
     * @param mapget in which values to look
     * @param filter_later ignored
     * @return adjusted pvalues in the order of the iterator
     */
    public static <A>  Vector<Double> getAdjustedPvalues(int n, Iterator<A> iterator, ObjectGetter.MapGetter<A,Double> mapget, Double filter_later){
        Vector<Pair<Integer, Double>> indexpvalues = new Vector<>();
        int idx = 0;
        while (iterator.hasNext()){
            Double d = mapget.get(iterator.next());
            // NaN and infinite inputs become 1.0, so they sort last and can never pass any cutoff.
            d = Double.isNaN(d) || Double.isInfinite(d) ? 1.0 : d;
            Pair<Integer, Double> pair = Pair.create(idx++, d);
            indexpvalues.add(pair);
        }
        
        // Sorting ascending by p-value while each pair keeps its input index lets the result be
        // written back in input order.
        NumUtils.sort(indexpvalues, p -> p.getSecond());
        
        // number of tests used for the rank correction
        int m = n;
        
        Vector<Pair<Integer,Double>> qvals = new Vector<>();
        // Starts as all 1.0 with one slot per value read; every slot is overwritten in the loop
        // below.
        Vector<Double> vals = ObjectGetter.mapIndex(indexpvalues.size(), _i -> 1.0);
        Double qvaluetemp = null;

        for (int i = indexpvalues.size() - 1; i >=0  ; i--) {
            
            // For rank i+1 out of m the factor is m/(i+1); with m=10, the 2nd smallest p-value of
            // 0.01 gives 10/2*0.01 = 0.05.
            double mod_rank = m / ((double)i + 1) ;
            double qvalue = mod_rank * indexpvalues.get(i).getSecond();
            // to make sure that qvalue can not be larger than 1
            qvalue = Math.min(1.0, qvalue);

            // walking from the largest pvalue down, a qvalue may not exceed the one of the next larger pvalue
            qvaluetemp = qvaluetemp != null && qvaluetemp < qvalue ? qvaluetemp : qvalue;
            // Writes to the value's original position, not its sorted position.
            vals.set(indexpvalues.get(i).getFirst(), qvaluetemp);
        }

        return vals; 
    }
    
    
    /**
     * 
     * @param <A>
     * @param fdr
     * @param minval minimum pvalue to be considered (below factor fdr for corresponding rank)
     * @param ntests number of tests
     * @param data
     * @param mapget
     * @param wenn log base of the values, null for plain pvalues
     * @return 
     */
    public static <A> double getCorrected(double fdr, double minval,int ntests, Iterator<A> data, ObjectGetter.MapGetter<A,Double> mapget, Double wenn){
        // With a log base given, the cutoff is moved into the same log scale as the values, so
        // that comparisons stay consistent.
        double bcutoff = wenn != null ? NumUtils.logN(minval, wenn.doubleValue()) : minval;
        // Only values below the cutoff take part in the rank count, but the factor below still
        // divides by ntests.
        Vector<Double> pvalues = ObjectGetter.filter(ObjectGetter.map(data, mapget), p -> p < bcutoff);
        double d = 0;
        Collections.sort(pvalues);
        // Per-rank threshold step: rank k is allowed p <= fdr*k/ntests; with fdr 0.01 and ntests
        // 100, rank 5 allows 0.0005.
        double fact = fdr / ((double) ntests);
        // Walking from the largest kept p-value down, the first one within its rank threshold
        // gives the returned cutoff.
        for (int i = pvalues.size() - 1; i >=0; --i){
            d = fact * (i + 1);
            double p = pvalues.get(i);
            // A plain p-value of 0 is taken as passing at once and returns the threshold of its
            // rank, without the comparison below.
            if (wenn == null && p == 0){
                return d;
            }
            if (wenn != null){
                d = NumUtils.logN(d, wenn);
            }
            if (p > d){
                continue;
            }
            return d;
        }
        // Nothing passed: 0 for plain p-values, and negative infinity for log values, the log of
        // 0.
        return wenn == null ? 0 : Double.NEGATIVE_INFINITY;
    }

    public static <A> double getCorrected(double fdr, double minval,int ntests, Iterator<A> data, ObjectGetter.MapGetter<A,Double> mapget){
        return getCorrected(fdr, minval, ntests, data, mapget, null);
    }
    
    public static <A extends Number> double getCorrected(double fdr, double minval,int ntests, Vector<A> data){
        return getCorrected(fdr, minval, ntests, data.iterator(), el -> el.doubleValue());
    }

    public static void main(String[] args) {
        SimpleOptionParser spo = new SimpleOptionParser("fdr", "i", "cutoff");
        spo.setFile("i");
        spo.setDouble("fdr", "cutoff");
        spo.setDefault("fdr", "0.01");
        spo.setDefault("cutoff", "0.05");
        if (!OptionParser.parseParams(args, true, false, true, true, spo)){
            return;
        }
        Vector<Double> ps = FileUtils.readDoubleCol(spo.getFile("i"), "\t", 0);
        double fdr_ = spo.getDouble("fdr");
        double pval_ = spo.getDouble("cutoff");
        double corr = BenjaminiHochberg.getCorrected(fdr_, pval_, ps.size(), ps);
        // A cutoff of 0 would divide by zero, so scaling becomes infinite instead.
        double m_c = corr == 0 ? Double.POSITIVE_INFINITY : pval_ / corr;
        double cor2 = corr == 0 ? Double.POSITIVE_INFINITY : 1 / corr;
        // Counts values at or below the corrected cutoff, which is inclusive, unlike the strict
        // cutoff filter.
        System.out.printf("fdr: %g cut: %g corr: %g passed: %d\n", fdr_, pval_, corr, ObjectGetter.filteredSize(ps, p-> p <= corr)); 
        for (int i = 0 ; i < ps.size(); ++i){
            System.out.printf("%d: %g corr: %g corr2: %g\n", (i+1), ps.get(i), ps.get(i) * m_c, ps.get(i) * cor2);
        }
    }
     
}
