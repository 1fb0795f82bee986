# cumulative histogram for lmu.utils.plotting.CumulativeHistogram, drawn as a step line
# lessThen: count the values <= x (else >= x); percentage: fractions instead of counts;
# startX/startY: the curve starts at this point (NULL: at the first value / at 0)
cumHist <- function(x, col = "black", lty = 1, lwd = 1, lessThen = TRUE, percentage = TRUE,
                    startX = NULL, startY = NULL, add = TRUE) {
  x <- sort(x[is.finite(x)])
  n <- length(x)
  y <- if (lessThen) seq_len(n) else rev(seq_len(n))
  if (!is.null(startY)) y <- y + startY
  if (percentage) y <- y / n
  if (!is.null(startX)) {
    x <- c(startX, x)
    y <- c(if (is.null(startY)) 0 else startY / (if (percentage) n else 1), y)
  }
  if (!add) plot(x, y, type = "n")
  lines(x, y, type = if (lessThen) "s" else "S", col = col, lty = lty, lwd = lwd)
}
