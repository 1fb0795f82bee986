/*
 * Checks PerformanceResult's AUROC and AUPRC against reference areas that RocInfo computes on the
 * same simulated data. Simul draws 20000 positive and 30000 negative scores from normal
 * distributions, and test builds a PerformanceResult from them and compares both areas.
 */
package lmu.utils.fdr;

import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.junit.Assert;
import org.junit.jupiter.api.RepeatedTest;
import org.junit.jupiter.api.Test;

public class RocInfoTest {
    
    static class Simul { 
        public Simul(boolean direction) {
            super();
            this.direction = direction;
            double mid = Math.random() * 100;
            // The shift lies in [0, 30). With a shift near 0, both distributions coincide and
            // AUROC approaches 0.5.
            double delta = Math.random() * 30;
            double dsign = direction ? 1 : -1;
            NormalDistribution ndtrues = new NormalDistribution(mid + delta*dsign, 10);
            NormalDistribution ndfalse = new NormalDistribution(mid , 10);
            data = ObjectGetter.mapIndex(20000, i -> Pair.create(ndtrues.sample(),true));
            data.addAll(ObjectGetter.mapIndex(30000, (i) ->  Pair.create(ndfalse.sample(),false)));
            double bigval = (Double) NumUtils.max(data, p -> p.getFirst()) + 100;
            RocInfo ri = new RocInfo(true);
            
            // When direction is false, scores are mirrored as bigval - score, which is at least
            // 100. This way the reference sees positives ranked high, while PerformanceResult
            // handles the low-scoring positives through reverse = false.
            ri.calc_roc(direction ?  data : ObjectGetter.map(data, p -> Pair.create(bigval - p.getFirst(),p.getSecond())), false);
            R_auroc = ri.getAUROC();
            R_aupr = ri.calc_auprc(data);
            ri.destroy();
        }
        boolean direction;
        Vector<Pair<Double,Boolean>> data;
        double R_auroc, R_aupr;
        
    }
    
    static void test(boolean direction){
        test(direction, false);
    }

    static void test(boolean direction, boolean verbose){
        // Absolute tolerance on the fraction-scale areas.
        double acc = 0.01;
        Simul sim = new Simul(direction);
        // The was_called rule (score > 90) only affects the printed PREC/RECALL/F1; the test
        // asserts only the areas. A null rank_setter skips rank assignment.
        PerformanceResult pr = new PerformanceResult("test", sim.data, p -> p.getFirst(), p -> p.getSecond(), direction, p -> (double) p.getFirst() > 90, null, verbose);
        System.out.printf("pr: %s\n", pr);
        Assert.assertTrue(String.format("auroc differs R: %.4f own: %.4f diff: %.4f", sim.R_auroc, pr.AUROC, sim.R_auroc - pr.AUROC), Math.abs(sim.R_auroc - pr.AUROC) < acc);
        Assert.assertTrue(String.format("aupr differs R: %.4f own: %.4f diff: %.4f", sim.R_aupr, pr.AUPRC, sim.R_aupr - pr.AUPRC), Math.abs(sim.R_aupr - pr.AUPRC) < acc);

    }
    
    @Test
    @RepeatedTest(10)
    void calc_roc_own() {
        test(true);
    }
    
    @Test
    @RepeatedTest(10)
    void calc_roc_ownReverse(){
        test(false);
    }
    
    @RepeatedTest(10)
    void calc_perf_mixed() {
        test(Math.random() < 0.5);
    }

    @Test
    void calcAUPR() {
    }
    
}
