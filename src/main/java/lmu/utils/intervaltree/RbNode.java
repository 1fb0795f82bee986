package lmu.utils.intervaltree;

/**
 * A node of a red-black interval tree, handed to a StatisticUpdate so it can recompute the
 * statistic stored with the node. So far only the type is used.
 */
public class RbNode {
}
