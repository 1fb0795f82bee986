# barplot wrapper for lmu.utils.plotting.Barplot: same name as graphics::barplot, with the
# arguments Barplot passes. add=TRUE draws into the current plot region (par(new=TRUE)) with the
# barplot's own x coordinates.
barplot <- function(height, col = NULL, beside = FALSE, noAxes = FALSE, names = NULL,
                    barwidth = 1, las = 1, ylim = NULL, add = FALSE, log = FALSE, density = NULL) {
  if (is.data.frame(height)) height <- as.matrix(height)
  # missing cells: no bar (zero height); on a log axis they stay NA, which draws nothing
  if (!isTRUE(log)) height[is.na(height)] <- 0
  if (add) par(new = TRUE)
  graphics::barplot(height, col = col, beside = beside, axes = !noAxes, names.arg = names,
                    width = barwidth, las = las, ylim = ylim, log = if (isTRUE(log)) "y" else "",
                    density = density)
}
