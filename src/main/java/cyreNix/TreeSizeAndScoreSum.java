/*
 * Holds an int size and a double score in package-visible, non-final fields.
 */
package cyreNix;

public class TreeSizeAndScoreSum
{
    int size;
    double score;

    public TreeSizeAndScoreSum(int size, double score)
    {
        this.size=size;
        this.score=score;
    }
}
