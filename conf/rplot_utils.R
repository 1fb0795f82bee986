# helpers for lmu.utils.Rplot

# limits of the current plot in user coordinates (unlogged on log axes) and in device
# coordinates (pixels for bitmap devices); dev.y is (bottom, top)
getAxesCoordinates <- function() {
  usr <- par("usr")
  my.x <- usr[1:2]
  my.y <- usr[3:4]
  if (par("xlog")) my.x <- 10^my.x
  if (par("ylog")) my.y <- 10^my.y
  list(my.x = my.x, my.y = my.y,
       dev.x = grconvertX(my.x, "user", "device"),
       dev.y = grconvertY(my.y, "user", "device"))
}
