package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.junit.jupiter.api.Test;

class BetaUtilsTest {

	@Test
	void foldChangeProbabilities() {
		// fc 1 at signal 4 is Beta(8, 4), whose mean 2/3 is the beta value of log2 fc 1
		BetaDistribution b = BetaUtils.getB(UPair.createU(1.0, 4.0));
		assertEquals(8, b.getAlpha(), 0);
		assertEquals(4, b.getBeta(), 0);
		assertEquals(2.0 / 3, BetaUtils.getBval(1), 1e-12);

		// BGetter(0, s) is Beta(s, s), centred on fold change 0, as getB of the same pair
		BetaUtils.BGetter unchanged = new BetaUtils.BGetter(0, 20);
		// Beta(20, 20) is symmetric, so half its mass lies below fold change 0.
		assertEquals(0.5, unchanged.getProbAtFC(0), 1e-9);
		assertEquals(0, unchanged.getFCAtProb(0.5), 1e-9);
		// getFCAtProb inverts getProbAtFC.
		assertEquals(0.7, unchanged.getFCAtProb(unchanged.getProbAtFC(0.7)), 1e-6);
		assertEquals(unchanged.getProbAtFC(0.3), BetaUtils.JoinedBeta.getProbAtFC(0.3, new BetaDistribution(20, 20)), 1e-12);

		// signal level at which Beta(b, b 2^minLFC) puts pvalCutoff of its mass below fc 0
		double level = BetaUtils.getBetaSignalLevel(1, 0.95);
		// With minLFC 1 the second parameter is level * 2^1, and 0.5 is the beta value of fold
		// change 0.
		assertEquals(0.95, new BetaDistribution(level, level * 2).cumulativeProbability(0.5), 1e-6);

		// the fold change within which Beta(s, s) holds the given central probability
		double fc = BetaUtils.signal2UnchangedFc(20, 0.9);
		BetaDistribution d = new BetaDistribution(20, 20);
		// For a symmetric Beta, the central mass within +-fc is 2 * (F(bval(fc)) - 0.5).
		assertEquals(0.9, 2 * (d.cumulativeProbability(BetaUtils.getBval(fc)) - 0.5), 1e-3);
		// the signal level at which Beta(s, s) holds 0.9 within fold change +-0.5 (R: uniroot on pbeta)
		double s = BetaUtils.getUnchangedBetaSignalLevel(0.5, 0.9);
		assertEquals(45.52, s, 0.01);
	}

	@Test
	void joinedDistributionIsTheMixture() {
		Vector<UPair<Double>> params = new Vector<UPair<Double>>();
		params.add(UPair.createU(0.0, 1.0));
		params.add(UPair.createU(2.0, 1.0));
		BetaUtils.JoinedDistrib j = new BetaUtils.GaussDistribFactory().getDistrib(params);
		assertEquals(2, j.getNumJoinedDistribs());
		NormalDistribution n = new NormalDistribution();
		// Equal-weight mixture of N(0,1) and N(2,1): at 0.5 the standardised points are 0.5 and
		// -1.5.
		assertEquals((n.cumulativeProbability(0.5) + n.cumulativeProbability(-1.5)) / 2, j.getProbAtFC(0.5), 1e-12);
		// The symmetric mixture has its median at the midpoint 1. The tolerance allows for numeric
		// inversion.
		assertEquals(1.0, j.getFCAtProb(0.5), 0.02);
		double p = j.getProbAtFC(2.5);
		assertEquals(2.5, j.getFCAtProb(p), 0.05);
	}
}
