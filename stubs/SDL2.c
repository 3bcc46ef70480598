/* Stand-in for SDL's native library (libSDL2.so), the engine, which is not rebuilt: it holds nothing. */
