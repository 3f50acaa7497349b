/** All tests share one sandbox, and so one stub server, with native graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.evsavel.guides;

import org.robolectric.annotation.GraphicsMode;
