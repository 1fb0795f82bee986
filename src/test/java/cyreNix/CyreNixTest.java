/*
 * Checks two small structures. A VoidInterval must report its bounds through the Interval
 * interface, hold no value and print as "[3,8]". A hand-written augmentation must sum counts and
 * scores over a two-node tree.
 */
package cyreNix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CyreNixTest {

	@Test
	void voidIntervalBounds() {
		VoidInterval v = new VoidInterval(3, 8);
		Interval i = v;
		assertEquals(3, i.getStart());
		assertEquals(8, i.getStop());
		assertNull(v.getValue());
		assertEquals("[3,8]", v.toString());
	}

	@Test
	void sizeAndScoreAugmentation() {
		// node value: count 1 and the key's score; a node's augmentation sums its left subtree,
		// itself and its right subtree (missing children are null)
		MapAugmentation<String, TreeSizeAndScoreSum> aug = new MapAugmentation<String, TreeSizeAndScoreSum>() {
			public TreeSizeAndScoreSum init(String key) {
				return new TreeSizeAndScoreSum(1, key.length());
			}
			public TreeSizeAndScoreSum computeAugmentation(CyreNixMap.Entry<String, ?> node, TreeSizeAndScoreSum a,
					TreeSizeAndScoreSum b, TreeSizeAndScoreSum c) {
				int size = 0; double score = 0;
				for (TreeSizeAndScoreSum t : new TreeSizeAndScoreSum[] {a, b, c})
					if (t != null) { size += t.size; score += t.score; }
				return new TreeSizeAndScoreSum(size, score);
			}
		};
		CyreNixMap.Entry<String, Integer> left = new CyreNixMap.Entry<>("ab", 1), root = new CyreNixMap.Entry<>("abcd", 2);
		TreeSizeAndScoreSum l = aug.computeAugmentation(left, null, aug.init(left.getKey()), null);
		// The root takes left child l (size 1, score 2 from "ab") and its own init (1, 4 from
		// "abcd"), giving size 2 and score 6.
		TreeSizeAndScoreSum r = aug.computeAugmentation(root, l, aug.init(root.getKey()), null);
		assertEquals(2, r.size);
		assertEquals(6.0, r.score);
		// Computing augmentations leaves the entry's own value untouched.
		assertEquals(Integer.valueOf(2), root.getValue());
	}
}
