package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

/** Stand-in for Glide's module hook (Glide isn't in this build): a module adjusts the builder's options. */
public interface a {
    void a(f_2 builder);
}
