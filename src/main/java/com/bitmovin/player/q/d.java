/*
 * Builds and wires the object graphs for a player, its playlists and each playlist's sources using
 * Dagger provider classes. The nested scopes are three components: e holds player-wide providers,
 * d_2 holds playlist providers and keeps a reference to its e, and g holds per-source providers
 * and keeps references to both parents. Each child reads its parents' provider fields directly
 * while wiring. Construction goes in one direction only: a() returns a builder that makes an e,
 * e.a() hands out a factory for d_2, and d_2.a() hands out a factory for g. Every
 * DoubleCheck-wrapped provider creates its object lazily on the first get and then returns that
 * same instance for the life of the component that owns it.
 */
package com.bitmovin.player.q;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import com.bitmovin.player.api.Player;
import com.bitmovin.player.api.PlayerConfig;
import com.bitmovin.player.api.playlist.PlaylistConfig;
import com.bitmovin.player.api.vr.VrRenderer;
import com.bitmovin.player.ads.d0;
import com.bitmovin.player.ads.u;
import com.bitmovin.player.base.internal.util.ScopeProvider;
import com.bitmovin.player.injection.s;
import com.bitmovin.player.injection.t;
import com.bitmovin.player.cast.a1;
import com.bitmovin.player.cast.c0;
import com.bitmovin.player.cast.c1;
import com.bitmovin.player.cast.f0;
import com.bitmovin.player.cast.g0;
import com.bitmovin.player.cast.r0;
import com.bitmovin.player.cast.t0;
import com.bitmovin.player.cast.u0;
import com.bitmovin.player.cast.v;
import com.bitmovin.player.cast.w0;
import com.bitmovin.player.cast.x;
import com.bitmovin.player.cast.x0;
import com.bitmovin.player.cast.z;
import com.bitmovin.player.cast.z0;
import com.bitmovin.player.e.b0;
import com.bitmovin.player.e.e0;
import com.bitmovin.player.e.h0;
import com.bitmovin.player.e.j0;
import com.bitmovin.player.e.k0;
import com.bitmovin.player.e.l0;
import com.bitmovin.player.e.m0;
import com.bitmovin.player.e.n0;
import com.bitmovin.player.e.p0;
import com.bitmovin.player.e.q0;
import com.bitmovin.player.e.s0;
import com.bitmovin.player.e.v0;
import com.bitmovin.player.e.y;
import com.bitmovin.player.m.a0;
import com.bitmovin.player.m.i0;
import com.bitmovin.player.r.e1;
import com.bitmovin.player.r.f1;
import com.bitmovin.player.r.j1;
import com.bitmovin.player.r.l1;
import com.bitmovin.player.r.y0;
import com.bitmovin.player.w0.w;
import com.google.android.exoplayer2.source.dash.BaseUrlExclusionList;
import com.google.android.exoplayer2.text.webvtt.WebvttDecoder;
import com.google.android.gms.cast.framework.CastContext;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

// Dagger wiring for the player, playlist and source scoped components.
public final class d {
  /**
   * Entry point for the whole graph. Each call returns a new, stateless builder, so every player
   * built through it gets its own independent set of providers and singletons.
   */
  public static m.a_2 a() {
    return new b_2();
  }

  // Player-scoped component; its provider graph is built once in the constructor.
  private static final class e implements m {
    /**
     * Each field holds one node of the player-level graph. Most are wrapped in DoubleCheck, so an
     * object exists at most once per e instance. Playlist and source components read these fields
     * directly, so they must all be assigned before any child component is built.
     */
    private Provider<com.bitmovin.player.s.j> A;
    private Provider<com.bitmovin.player.y1.c> B;
    private Provider<VrRenderer> C;
    private Provider<com.bitmovin.player.w1.l> D;
    private Provider<com.bitmovin.player.w1.f> E;
    private Provider<com.bitmovin.player.r1.e> F;
    private Provider<com.bitmovin.player.v0.b_2> G;
    private Provider<com.bitmovin.player.b.m> H;
    private Provider<com.bitmovin.player.u1.o> I;
    private Provider<CastContext> J;
    private Provider<a1> K;
    private Provider<f0> L;
    private Provider<com.bitmovin.player.t.h> M;
    private Provider<com.bitmovin.player.d.q> N;
    private Provider<r0> O;
    private Provider<com.bitmovin.player.a.b_2> P;
    private Provider<com.bitmovin.player.u1.k> Q;
    private Provider<com.bitmovin.player.u1.e> R;
    private Provider<SharedPreferences> S;
    private Provider<AssetManager> T;
    private Provider<com.bitmovin.player.g0.f> U;
    /**
     * Wraps the PlayerConfig passed to the builder. Child components read it as a.b, for example
     * when the playlist component combines it with its own PlaylistConfig.
     */
    private Provider<PlayerConfig> b;
    /**
     * Wraps the Context argument. The Looper, SharedPreferences and AssetManager providers are
     * derived from it through module d1, and it is also passed straight to several other
     * providers.
     */
    private Provider<Context> c_3;
    private Provider<Looper> d_3;
    private Provider<Handler> e_3;
    private Provider<com.bitmovin.player.t.f> f_3;
    private Provider<com.bitmovin.player.h.i> g_3;
    private Provider<com.bitmovin.player.h.r> h_2;
    private Provider<com.bitmovin.player.h.d> i_2;
    private Provider<com.bitmovin.player.e.b_2> j;
    private Provider<com.bitmovin.player.o.a_2> k_2;
    private Provider<ScopeProvider> l_2;
    private Provider<y> m_2;
    private Provider<com.bitmovin.player.e.d> n;
    private Provider<com.bitmovin.player.g.a_2> o;
    private Provider<s> p;
    private Provider<com.bitmovin.player.o0.a_2.b_2> q_2;
    private Provider<com.bitmovin.player.o0.c> r;
    private Provider<com.bitmovin.player.u.b_2> s_2;
    private Provider<com.bitmovin.player.v.c> t_2;
    private Provider<com.bitmovin.player.v.a_2> u;
    private Provider<com.bitmovin.player.p0.a_2> v;
    private Provider<com.bitmovin.player.u.e> w;
    private Provider<com.bitmovin.player.n.e> x;
    private Provider<com.bitmovin.player.n.b_2> y;
    private Provider<m0> z;
    /**
     * Self-reference that is handed to each playlist factory c, giving playlist components access
     * to this component's provider fields.
     */
    private final e a = this;

    @Override
    public Player getPlayer() {
      // The first call triggers DoubleCheck to build P's dependency tree, which is P plus the
      // nineteen providers passed to it and everything they reach. Later calls return the same
      // Player instance.
      return P.get();
    }

    /**
     * All wiring happens in a(...) during construction. Because the constructor is private, a
     * component can only come from b_2, which null-checks every argument first.
     */
    private e(com.bitmovin.player.r.d d1, com.bitmovin.player.r.a_2 a_, Context context, PlayerConfig config, y y1) {
      a(d1, a_, context, config, y1);
    }

    private void a(com.bitmovin.player.r.d d1, com.bitmovin.player.r.a_2 a_, Context context, PlayerConfig config,
            y y1) {
      b = InstanceFactory.create(config);
      // The nested assignments take effect innermost first: c_3 wraps the Context, d_3 (Looper) is
      // built from d1 and c_3, e_3 (Handler) from d1 and d_3, and only then f_3 from e_3. Reading
      // any of these four fields earlier in this method would give null.
      f_3 = DoubleCheck.provider(com.bitmovin.player.t.g.a(e_3 = DoubleCheck.provider(com.bitmovin.player.r.f.a(d1,
              d_3 = DoubleCheck.provider(com.bitmovin.player.r.g.a(d1, c_3 = InstanceFactory.create(context)))))));
      g_3 = DoubleCheck.provider(com.bitmovin.player.h.k.a());
      // h_2 is derived from the config provider b. The next line combines it with g_3 into i_2,
      // which about a dozen providers in this and child components depend on.
      Provider provider = h_2 = DoubleCheck.provider(y0.a(b));
      i_2 = DoubleCheck.provider(com.bitmovin.player.h.e.a((Provider) g_3, provider));
      j = DoubleCheck.provider(com.bitmovin.player.e.c.a(c_3, b));
      k_2 = DoubleCheck.provider(com.bitmovin.player.o.b_2.a(c_3, (Provider) f_3));
      l_2 = DoubleCheck.provider(com.bitmovin.player.r.k.a());
      // Wraps the y argument as a provider, so o and the playlist component's D receive the
      // caller's instance rather than a newly built one.
      m_2 = InstanceFactory.create(y1);
      // n and o both depend on l_2, the ScopeProvider singleton. The same l_2 instance is reused
      // by child components through a.l_2.
      Provider provider1 = n = DoubleCheck.provider(com.bitmovin.player.e.f.a(l_2));
      o = DoubleCheck.provider(com.bitmovin.player.g.c.a(l_2, (Provider) f_3, m_2, (Provider) j, (Provider) k_2,
              provider1));
      p = DoubleCheck.provider(t.a((Provider) i_2));
      // q_2 is assigned inside the argument list and is used only to build r. Child components
      // also read both q_2 and r later, so both fields must stay set.
      r = DoubleCheck.provider(com.bitmovin.player.o0.d.a(q_2 = DoubleCheck.provider(com.bitmovin.player.o0.b_2.a())));
      s_2 = DoubleCheck.provider(com.bitmovin.player.u.c.a());
      u = DoubleCheck.provider(com.bitmovin.player.v.b_2.a(t_2 = DoubleCheck.provider(com.bitmovin.player.v.d.a())));
      Provider provider2 = v = DoubleCheck.provider(com.bitmovin.player.p0.b_2.a());
      // w collects eight providers, including c_3, i_2, r, u and v, which are all assigned above.
      // Child components reach it as a.w, making it one of the most widely shared player-level
      // nodes.
      w = DoubleCheck.provider(com.bitmovin.player.u.f.a(c_3, (Provider) i_2, l_2, r, s_2, u, provider2,
              (Provider) j));
      Provider provider3 = x = DoubleCheck.provider(com.bitmovin.player.n.f.a());
      y = DoubleCheck.provider(com.bitmovin.player.n.c.a((Provider) f_3, (Provider) j, provider3));
      z = DoubleCheck.provider(n0.a(l_2, (Provider) i_2, (Provider) f_3, (Provider) w));
      A = DoubleCheck.provider(com.bitmovin.player.s.l.a());
      B = DoubleCheck.provider(com.bitmovin.player.y1.d.a(c_3, (Provider) f_3));
      // C (VrRenderer) is built first and passed into D. E then combines f_3, B and D, so
      // VR-related objects are only created when E, and through it P, is first resolved.
      Provider provider4 = D = DoubleCheck.provider(com.bitmovin.player.w1.m.a(C = DoubleCheck.provider(l1.a())));
      E = DoubleCheck.provider(com.bitmovin.player.w1.g.a((Provider) f_3, (Provider) B, provider4));
      F = DoubleCheck.provider(com.bitmovin.player.r1.f.a((Provider) f_3));
      G = DoubleCheck.provider(com.bitmovin.player.v0.c.a((Provider) f_3));
      // H is the only provider built from the second module a_. It comes from the r.a_2 instance
      // that the builder creates fresh for each player.
      H = DoubleCheck.provider(com.bitmovin.player.r.b_2.a(a_));
      Provider provider5 = J = DoubleCheck.provider(com.bitmovin.player.r.a1.a(I = DoubleCheck.provider(com.bitmovin.player.u1.q.a()),
              c_3));
      K = DoubleCheck.provider(c1.a(l_2, (Provider) i_2, (Provider) f_3, provider5));
      L = DoubleCheck.provider(g0.a(e_3, (Provider) f_3));
      Provider provider6 = M = DoubleCheck.provider(com.bitmovin.player.t.i.a(e_3));
      Provider provider7 = N = DoubleCheck.provider(com.bitmovin.player.d.s.a((Provider) i_2, (Provider) f_3,
              provider6));
      Provider provider8;
      // O and provider8 point to the same DoubleCheck provider. provider8 is the last argument to
      // the Player factory below, and O keeps a field reference to it.
      O = provider8 = DoubleCheck.provider(t0.a((Provider) i_2, (Provider) f_3, J, provider7));
      // The Player is wired from nineteen providers, which are every player-level node that P
      // needs directly. Changing the order of arguments here would pass the wrong provider to the
      // factory, because every slot is typed only as a raw Provider after the casts.
      P = DoubleCheck.provider(com.bitmovin.player.a.d.a(b, e_3, (Provider) f_3, (Provider) i_2, (Provider) j,
              (Provider) k_2, (Provider) o, (Provider) p, (Provider) w, (Provider) y, z, A, (Provider) E, F, G, H,
              K, (Provider) L, provider8));
      Q = DoubleCheck.provider(com.bitmovin.player.u1.l.a());
      R = DoubleCheck.provider(com.bitmovin.player.u1.g.a(c_3));
      // SharedPreferences and AssetManager are obtained from module d1 using the Context provider.
      // They are only created if something calls get on them.
      S = DoubleCheck.provider(com.bitmovin.player.r.h.a(d1, c_3));
      T = DoubleCheck.provider(com.bitmovin.player.r.e.a(d1, c_3));
      U = DoubleCheck.provider(com.bitmovin.player.g0.g.a((Provider) y));
    }

    @Override
    public h.a_2 a() {
      return new c(a);
    }
  }

  // Playlist-scoped subcomponent, backed by the player component.
  private static final class d_2 implements h {
    /**
     * Playlist-level providers. Each playlist component builds its own copies, so two playlists
     * created from the same player have separate instances of everything here but share everything
     * they read through a.
     */
    private Provider<com.bitmovin.player.v0.d> A;
    private Provider<com.bitmovin.player.w1.b_2> B;
    private Provider<b0> C;
    private Provider<com.bitmovin.player.f.a_2> D;
    private Provider<com.bitmovin.player.r1.c> E;
    private Provider<com.bitmovin.player.e.r> F;
    private Provider<com.bitmovin.player.d.l> G;
    private Provider<com.bitmovin.player.d.b0> H;
    private Provider<w0> I;
    private Provider<z> J;
    private Provider<x> K;
    private Provider<com.bitmovin.player.d.h> L;
    private Provider<com.bitmovin.player.d.e> M;
    private Provider<com.bitmovin.player.e.t0> N;
    private Provider<com.bitmovin.player.m.k> O;
    private Provider<com.bitmovin.player.e.r0> P;
    private Provider<a0> Q;
    private Provider<com.bitmovin.player.m.c> R;
    private Provider<p0> S;
    private Provider<com.bitmovin.player.m.x> T;
    private Provider<com.bitmovin.player.r1.a_2> U;
    private Provider<com.bitmovin.player.c.q> V;
    private Provider<com.bitmovin.player.c.g> W;
    private Provider<com.bitmovin.player.f1.d> X;
    private Provider<com.bitmovin.player.e0.a_2> Y;
    private Provider<w> Z;
    private Provider<com.bitmovin.player.z0.i> a0_2;
    private Provider<h0> b0_2;
    private Provider<PlaylistConfig> c_3;
    private Provider<com.bitmovin.player.e1.h> c0_2;
    private Provider<com.bitmovin.player.h.o> d_3;
    private Provider<com.bitmovin.player.y0.j> d0_2;
    private Provider<com.bitmovin.player.h.b_2> e_3;
    private Provider<com.bitmovin.player.d.y0> e0;
    private Provider<com.bitmovin.player.e.o> f_3;
    private Provider<u0> f0;
    private Provider<com.bitmovin.player.e.m> g_3;
    private Provider<com.bitmovin.player.w1.h> g0_2;
    private Provider<com.bitmovin.player.o0.e> h_2;
    private Provider<v0> h0;
    private Provider<e0> i_2;
    private Provider<v> i0_2;
    private Provider<com.bitmovin.player.c.a_2> j_2;
    private Provider<com.bitmovin.player.z0.o> j0_2;
    private Provider<com.bitmovin.player.m.a_2> k_2;
    private Provider<com.bitmovin.player.x0.l> k0;
    private Provider<com.bitmovin.player.m.e> l_2;
    private Provider<com.bitmovin.player.e.i> l0_2;
    private Provider<com.bitmovin.player.m.q> m_2;
    private Provider<com.bitmovin.player.u1.h> m0;
    private Provider<com.bitmovin.player.m.g0> n_2;
    private Provider<com.bitmovin.player.a1.a_2> n0;
    private Provider<k0> o;
    private Provider<com.bitmovin.player.b1.a_2> o0;
    private Provider<com.bitmovin.player.m.s> p_2;
    private Provider<com.bitmovin.player.s.f> p0;
    private Provider<com.bitmovin.player.e.z> q_2;
    private Provider<com.bitmovin.player.e.r0> r_2;
    private Provider<com.bitmovin.player.z0.d> s;
    private Provider<com.bitmovin.player.e1.c> t_2;
    private Provider<com.bitmovin.player.y0.f> u_3;
    private Provider<com.bitmovin.player.b.x> v;
    private Provider<com.bitmovin.player.b.k0> w_2;
    private Provider<com.bitmovin.player.b.b0> x_2;
    private Provider<com.bitmovin.player.b.t> y_2;
    private Provider<com.bitmovin.player.e1.j> z_2;
    /**
     * Self-reference passed to each source factory f, so source components can read these fields
     * as b.*.
     */
    private final d_2 b = this;
    /**
     * Parent player component, assigned in the constructor before any wiring so that a(config) can
     * read its provider fields.
     */
    private final e a;

    /**
     * The parent must be stored before the a(config) call below, because the wiring reads a.b,
     * a.f_3, a.l_2 and other parent fields throughout.
     */
    private d_2(e a2, PlaylistConfig config) {
      a = a2;
      a(config);
    }

    private void a(PlaylistConfig config) {
      // c_3 wraps the PlaylistConfig. The next line joins it with the player-level config provider
      // a.b, so d_3 depends on both the player and the playlist configuration.
      c_3 = InstanceFactory.create(config);
      d_3 = DoubleCheck.provider(com.bitmovin.player.r.w0.a(a.b, c_3));
      // e_3 layers the playlist d_3 over the player's i_2. Almost every provider below takes e_3
      // rather than reading a.i_2 directly.
      e_3 = DoubleCheck.provider(com.bitmovin.player.h.c.a(a.i_2, d_3));
      // f_3 is the value returned by b(). It is built from the player's f_3, this e_3 and the
      // PlaylistConfig, and g_3 is built from e_3 and f_3 on the next line.
      Provider provider = f_3 = DoubleCheck.provider(com.bitmovin.player.e.q.a(a.f_3, (Provider) e_3, c_3));
      g_3 = DoubleCheck.provider(com.bitmovin.player.e.n.a((Provider) e_3, provider));
      h_2 = DoubleCheck.provider(com.bitmovin.player.o0.f.a(a.i_2, (Provider) g_3));
      // i_2 mixes player-level providers (f_3, c_3, b, r, w) with this component's g_3 and h_2. It
      // is later passed to U and to l0_2.
      i_2 = DoubleCheck.provider(com.bitmovin.player.e.g0.a(a.f_3, a.c_3, a.b, (Provider) g_3, a.r,
              (Provider) h_2, a.w));
      j_2 = DoubleCheck.provider(com.bitmovin.player.c.b_2.a((Provider) g_3));
      k_2 = DoubleCheck.provider(com.bitmovin.player.m.b_2.a((Provider) e_3, a.w, app.logging.Q, a.l_2, a.b));
      l_2 = DoubleCheck.provider(com.bitmovin.player.m.g.a(a.l_2, (Provider) e_3, a.f_3, a.j, j_2, a.w, app.logging.Q,
              (Provider) k_2));
      m_2 = DoubleCheck.provider(com.bitmovin.player.m.r.a((Provider) e_3, (Provider) g_3, a.w));
      n_2 = DoubleCheck.provider(i0.a(a.l_2, (Provider) e_3, a.b, a.f_3));
      o = DoubleCheck.provider(l0.a((Provider) e_3, (Provider) g_3, (Provider) l_2));
      p_2 = DoubleCheck.provider(com.bitmovin.player.m.t.a((Provider) e_3));
      // q_2 is assigned as a side effect inside r_2's arguments. r_2 then wraps q_2 together with
      // l_2. Only r_2 is passed on to later providers, while q_2 stays reachable through the
      // field.
      r_2 = DoubleCheck.provider(com.bitmovin.player.r.v0.a(q_2 = DoubleCheck.provider(com.bitmovin.player.e.a0.a(a.l_2,
              (Provider) e_3, a.f_3, a.j, a.k_2, a.w, (Provider) g_3, (Provider) o, (Provider) p_2)),
              (Provider) l_2));
      s = DoubleCheck.provider(com.bitmovin.player.z0.f.a((Provider) e_3, a.f_3, a.w));
      t_2 = DoubleCheck.provider(com.bitmovin.player.e1.d.a(a.f_3, app.logging.R, (Provider) g_3, a.j, a.w, a.r, a.q_2,
              a.e_3));
      u_3 = DoubleCheck.provider(com.bitmovin.player.y0.g.a(a.f_3, (Provider) g_3, a.j, a.w, a.r, a.q_2, a.e_3));
      v = DoubleCheck.provider(com.bitmovin.player.b.y.a(a.f_3));
      w_2 = DoubleCheck.provider(com.bitmovin.player.b.l0.a());
      x_2 = DoubleCheck.provider(d0.a(a.l_2, a.c_3, (Provider) e_3, a.f_3, a.j, (Provider) l_2, r_2, (Provider) v,
              app.logging.H, (Provider) w_2));
      y_2 = DoubleCheck.provider(u.a(a.l_2, (Provider) e_3, (Provider) x_2));
      z_2 = DoubleCheck.provider(com.bitmovin.player.e1.l.a(a.w, app.logging.Q));
      A = DoubleCheck.provider(com.bitmovin.player.v0.e.a((Provider) l_2));
      B = DoubleCheck.provider(com.bitmovin.player.w1.c.a(a.f_3, (Provider) g_3, app.logging.B, app.logging.E, app.logging.D));
      // C depends on eleven playlist providers, all assigned above, plus app.logging.E, a.r and
      // a.w. It is one of the inputs to both i0_2 and l0_2.
      C = DoubleCheck.provider(com.bitmovin.player.e.d0.a((Provider) e_3, a.f_3, a.j, (Provider) l_2,
              (Provider) m_2, n_2, r_2, (Provider) s, (Provider) t_2, (Provider) u_3, (Provider) x_2, y_2,
              (Provider) z_2, (Provider) A, (Provider) B, app.logging.E, a.r, a.w));
      D = DoubleCheck.provider(com.bitmovin.player.f.c.a(a.l_2, (Provider) e_3, a.f_3, a.m_2, a.j, app.logging.S, a.n, app.logging.Q));
      E = DoubleCheck.provider(com.bitmovin.player.r1.d.a((Provider) e_3, a.w, a.f_3, (Provider) g_3));
      F = DoubleCheck.provider(com.bitmovin.player.e.t.a((Provider) e_3, a.f_3, a.w));
      G = DoubleCheck.provider(com.bitmovin.player.d.n.a(app.logging.I, a.l_2, a.f_3));
      H = DoubleCheck.provider(c0.a(app.logging.J, a.f_3, (Provider) g_3));
      I = DoubleCheck.provider(x0.a(a.b, app.logging.I, (Provider) g_3, app.logging.J, G, (Provider) H));
      // J is built from E and passed into K, and K is passed into L. This forms the chain E → J →
      // K → L → M that most of the later providers build on.
      Provider provider1 = J = DoubleCheck.provider(com.bitmovin.player.d.a0.a(a.f_3, (Provider) E));
      K = DoubleCheck.provider(com.bitmovin.player.d.y.a((Provider) H, provider1));
      L = DoubleCheck.provider(com.bitmovin.player.d.j.a(app.logging.J, (Provider) K, app.logging.M, a.f_3, a.e_3));
      // M combines L and H with shared player providers. At least nine providers below take M, so
      // it must be assigned before any of them.
      M = DoubleCheck.provider(com.bitmovin.player.d.g.a(app.logging.J, a.e_3, a.f_3, (Provider) g_3, L, (Provider) H));
      N = DoubleCheck.provider(com.bitmovin.player.e.u0.a((Provider) e_3, (Provider) g_3, I, app.logging.J, (Provider) M,
              a.e_3, a.f_3, a.j));
      Provider provider2 = O = DoubleCheck.provider(com.bitmovin.player.m.m.a((Provider) M, a.f_3, a.j));
      // P joins N and O, which were assigned just above. The same P is reused by S, U and h0.
      P = DoubleCheck.provider(com.bitmovin.player.r.c1.a(N, provider2));
      Q = DoubleCheck.provider(com.bitmovin.player.m.b0.a((Provider) M));
      R = DoubleCheck.provider(com.bitmovin.player.m.d.a(a.l_2, (Provider) e_3, (Provider) m_2, (Provider) Q));
      S = DoubleCheck.provider(q0.a(a.l_2, (Provider) e_3, a.f_3, r_2, P, (Provider) R));
      T = DoubleCheck.provider(com.bitmovin.player.m.z.a(a.l_2, (Provider) e_3, a.f_3, (Provider) g_3, a.w,
              (Provider) R));
      U = DoubleCheck.provider(com.bitmovin.player.r1.b_2.a((Provider) e_3, (Provider) f_3, (Provider) g_3, a.f_3,
              i_2, I, r_2, P));
      V = DoubleCheck.provider(com.bitmovin.player.c.r.a((Provider) g_3, a.p));
      W = DoubleCheck.provider(com.bitmovin.player.c.h.a(a.l_2, (Provider) e_3, a.s_2));
      X = DoubleCheck.provider(com.bitmovin.player.f1.e.a(a.l_2, (Provider) e_3, a.f_3, (Provider) g_3, a.w));
      Y = DoubleCheck.provider(com.bitmovin.player.e0.b_2.a((Provider) e_3, (Provider) g_3, a.w));
      Z = DoubleCheck.provider(com.bitmovin.player.w0.x.a(a.l_2, (Provider) e_3, (Provider) g_3, a.f_3, a.w));
      a0_2 = DoubleCheck.provider(com.bitmovin.player.z0.j.a((Provider) e_3, a.l_2, (Provider) s));
      b0_2 = DoubleCheck.provider(j0.a((Provider) e_3, (Provider) g_3, a.l_2, (Provider) o, (Provider) p_2,
              (Provider) k_2));
      c0_2 = DoubleCheck.provider(com.bitmovin.player.e1.i.a((Provider) M, a.f_3, (Provider) g_3));
      d0_2 = DoubleCheck.provider(com.bitmovin.player.y0.k.a((Provider) M, a.f_3, (Provider) g_3));
      e0 = DoubleCheck.provider(z0.a((Provider) e_3, (Provider) M));
      f0 = DoubleCheck.provider(com.bitmovin.player.d.v0.a((Provider) e_3, (Provider) M));
      g0_2 = DoubleCheck.provider(com.bitmovin.player.w1.i.a());
      // h0 takes seventeen arguments, including c0_2, d0_2, e0, f0 and g0_2, which are assigned
      // immediately before it. This is why those five lines sit between M and h0.
      h0 = DoubleCheck.provider(com.bitmovin.player.e.x0.a((Provider) e_3, app.logging.J, (Provider) M, a.f_3, a.j,
              (Provider) O, (Provider) Q, P, (Provider) c0_2, (Provider) d0_2, e0, f0, (Provider) A,
              (Provider) g0_2, (Provider) J, (Provider) H, L));
      i0_2 = DoubleCheck.provider(com.bitmovin.player.d.w.a((Provider) e_3, a.f_3, (Provider) g_3, (Provider) U,
              r_2, C, I, h0, app.logging.M));
      j0_2 = DoubleCheck.provider(com.bitmovin.player.z0.p.a(a.l_2, (Provider) e_3, (Provider) M));
      k0 = DoubleCheck.provider(com.bitmovin.player.x0.m.a(a.l_2, (Provider) e_3, (Provider) M));
      // l0_2 is what c() returns. It pulls together twenty-seven providers, spanning the playlist
      // config c_3, playlist nodes and a.f_3. Resolving it is what actually instantiates most of
      // this component's objects.
      l0_2 = DoubleCheck.provider(com.bitmovin.player.e.j.a(c_3, (Provider) e_3, a.f_3, (Provider) f_3,
              (Provider) g_3, i_2, C, (Provider) D, (Provider) E, F, S, T, (Provider) U, (Provider) V, W,
              (Provider) X, Y, Z, a0_2, (Provider) R, b0_2, app.logging.L, I, h0, i0_2, j0_2, k0));
      // m0, n0, o0 and p0 are not inputs to l0_2. Source components read b.m0, b.o0 and b.p0, so
      // these must be assigned before any g is built. That is guaranteed because f is only
      // obtainable from a() on a fully constructed d_2.
      m0 = DoubleCheck.provider(com.bitmovin.player.u1.j.a());
      o0 = DoubleCheck.provider(com.bitmovin.player.b1.d.a(n0 = DoubleCheck.provider(com.bitmovin.player.a1.b_2.a())));
      p0 = DoubleCheck.provider(com.bitmovin.player.s.g.a(app.logging.A, a.c_3, a.j, a.f_3));
    }

    @Override
    public com.bitmovin.player.e.c1 b() {
      // Returns the DoubleCheck singleton held in f_3. Every call on the same playlist component
      // yields the same instance.
      return f_3.get();
    }

    @Override
    public s0 c() {
      // Resolving l0_2 the first time may build a large part of the playlist graph, along with any
      // player-level nodes it reaches through a that have not been created yet.
      return l0_2.get();
    }

    @Override
    public r.a_2 a() {
      // Each call creates a source factory bound to this playlist and its player, so every source
      // built from it shares their singletons.
      return new f(a, b);
    }
  }

  // Source-scoped subcomponent, backed by the player and playlist components.
  private static final class g implements r {
    /**
     * Source-level providers. A new set exists for each source component, and each one's lifetime
     * is tied to the g instance that owns it.
     */
    private Provider<WebvttDecoder> A;
    private Provider<com.bitmovin.player.d1.a_2> B;
    private Provider<com.bitmovin.player.d1.e> C;
    private Provider<com.bitmovin.player.c1.a_2> D;
    private Provider<BaseUrlExclusionList> E;
    private Provider<com.bitmovin.player.g0.h> F;
    private Provider<com.bitmovin.player.a1.e> G;
    private Provider<com.bitmovin.player.u1.y<com.bitmovin.player.f1.i>> H;
    private Provider<com.bitmovin.player.u1.y<com.bitmovin.player.f1.i>> I;
    private Provider<com.bitmovin.player.u1.y<com.bitmovin.player.f1.i>> J;
    private Provider<com.bitmovin.player.u1.h0<com.bitmovin.player.f1.i>> K;
    private Provider<com.bitmovin.player.i0.d> L;
    private Provider<com.bitmovin.player.i0.g> M;
    private Provider<com.bitmovin.player.i0.j> N;
    private Provider<com.bitmovin.player.w0.l> O;
    private Provider<com.bitmovin.player.i0.f> P;
    private Provider<com.bitmovin.player.e1.a_2> Q;
    private Provider<com.bitmovin.player.f1.a_2> R;
    private Provider<com.bitmovin.player.f1.f> S;
    private Provider<com.bitmovin.player.g1.p> T;
    private Provider<com.bitmovin.player.g1.j> U;
    private Provider<com.bitmovin.player.g1.l> V;
    private Provider<com.bitmovin.player.g1.n> W;
    private Provider<com.bitmovin.player.m.d0> X;
    private Provider<com.bitmovin.player.s.c> Y;
    private Provider<com.bitmovin.player.e0.h> Z;
    private Provider<com.bitmovin.player.c.u> a0;
    private Provider<com.bitmovin.player.c.n> b0;
    private Provider<com.bitmovin.player.w0.c> c0_2;
    private Provider<String> d_3;
    private Provider<com.bitmovin.player.w0.a0> d0;
    private Provider<com.bitmovin.player.h.v> e_3;
    private Provider<com.bitmovin.player.e1.m> e0;
    private Provider<com.bitmovin.player.h.f> f_3;
    private Provider<com.bitmovin.player.z0.a_2> f0_2;
    private Provider<com.bitmovin.player.t.a_2> g_3;
    private Provider<com.bitmovin.player.z0.q> g0;
    private Provider<com.bitmovin.player.t.r> h_2;
    private Provider<com.bitmovin.player.z0.k> h0;
    private Provider<com.bitmovin.player.m.i> i_2;
    private Provider<com.bitmovin.player.x0.d> i0;
    private Provider<com.bitmovin.player.e.g> j_2;
    private Provider<com.bitmovin.player.x0.n> j0;
    private Provider<com.bitmovin.player.w0.a_2> k_2;
    private Provider<com.bitmovin.player.x0.j> k0;
    private Provider<com.bitmovin.player.o.c> l;
    private Provider<com.bitmovin.player.y0.d> l0;
    private Provider<com.bitmovin.player.e1.e> m_2;
    private Provider<com.bitmovin.player.e.z0> m0;
    private Provider<com.bitmovin.player.w0.h> n_2;
    private Provider<com.bitmovin.player.z0.g> o_2;
    private Provider<com.bitmovin.player.y0.h> p;
    private Provider<com.bitmovin.player.x0.f> q_2;
    private Provider<com.bitmovin.player.x0.h> r_2;
    private Provider<com.bitmovin.player.w0.e> s;
    private Provider<com.bitmovin.player.e0.d> t;
    private Provider<com.bitmovin.player.c.j> u;
    private Provider<com.bitmovin.player.c.l> v_2;
    private Provider<com.bitmovin.player.w0.j> w;
    private Provider<com.bitmovin.player.e0.v> x_2;
    private Provider<com.bitmovin.player.a1.h> y;
    private Provider<com.bitmovin.player.a1.c> z;
    private final g c_3 = this;
    /**
     * Parent player component. Fields such as a.l_2, a.w, a.r and a.j are read throughout the
     * wiring.
     */
    private final e a;
    /**
     * Parent playlist component. The wiring reads its e_3, g_3, m0, o0 and p0 fields.
     */
    private final d_2 b;

    /**
     * Wires the source graph from the String and t.a_2 arguments. As in the parents, each
     * statement only reads fields assigned earlier in this method or in an already constructed
     * parent.
     */
    private void a(String s1, com.bitmovin.player.t.a_2 a_) {
      // d_3 wraps the String argument and is passed straight to many providers below. e_3 is
      // derived from it, and f_3 then layers e_3 over the playlist's e_3.
      e_3 = DoubleCheck.provider(com.bitmovin.player.h.x.a(d_3 = InstanceFactory.create(s1)));
      f_3 = DoubleCheck.provider(com.bitmovin.player.h.g.a(b.e_3, e_3));
      // g_3 wraps the t.a_2 argument, and h_2 combines it with the player's f_3. h_2 is then
      // shared by i_2, j_2, l and many later providers.
      h_2 = DoubleCheck.provider(f1.a(g_3 = InstanceFactory.create(a_), a.f_3));
      i_2 = DoubleCheck.provider(com.bitmovin.player.m.j.a(a.l_2, (Provider) f_3, h_2));
      j_2 = DoubleCheck.provider(com.bitmovin.player.e.h.a(d_3, h_2, (Provider) f_3, b.g_3));
      k_2 = DoubleCheck.provider(com.bitmovin.player.w0.b_2.a(a.j));
      // l is built from the player's Context provider and h_2. It is passed to m_2, p, r_2, C, D,
      // G, N, W and m0, so moving it below any of those would break the wiring.
      l = DoubleCheck.provider(com.bitmovin.player.o.d.a(a.c_3, h_2));
      m_2 = DoubleCheck.provider(com.bitmovin.player.e1.f.a(d_3, b.g_3, (Provider) k_2, (Provider) l));
      n_2 = DoubleCheck.provider(com.bitmovin.player.w0.i.a());
      o_2 = DoubleCheck.provider(com.bitmovin.player.z0.h.a(a.b, d_3, b.g_3, (Provider) n_2));
      p = DoubleCheck.provider(com.bitmovin.player.y0.i.a(d_3, b.g_3, (Provider) k_2, (Provider) l));
      q_2 = DoubleCheck.provider(com.bitmovin.player.x0.g.a());
      // r_2 and provider the local variable refer to the same provider. It is built from p, l and
      // q_2, all assigned above, and then passed into s.
      Provider provider = r_2 = DoubleCheck.provider(com.bitmovin.player.x0.i.a(d_3, b.g_3, (Provider) p,
              (Provider) l, (Provider) q_2));
      s = DoubleCheck.provider(com.bitmovin.player.w0.f.a(d_3, (Provider) f_3, (Provider) m_2, (Provider) o_2,
              provider, a.r, a.w));
      Provider provider1 = t = DoubleCheck.provider(com.bitmovin.player.e0.f.a(a.j));
      u = DoubleCheck.provider(com.bitmovin.player.c.k.a(d_3, (Provider) f_3, provider1));
      v_2 = DoubleCheck.provider(com.bitmovin.player.c.m.a(d_3, (Provider) f_3, a.l_2, (Provider) u, a.w, h_2,
              app.logging.I));
      w = DoubleCheck.provider(com.bitmovin.player.w0.k.a(d_3, (Provider) f_3, (Provider) q_2));
      // x_2 gathers j_2, s, v_2 and w along with shared player providers. It is later passed to
      // both P and m0.
      x_2 = DoubleCheck.provider(com.bitmovin.player.e0.x.a(d_3, a.l_2, (Provider) f_3, a.w, (Provider) j_2,
              (Provider) s, (Provider) v_2, (Provider) w));
      y = DoubleCheck.provider(com.bitmovin.player.a1.i.a());
      z = DoubleCheck.provider(com.bitmovin.player.a1.d.a(app.logging.T, a.l_2));
      // A (WebvttDecoder) is assigned inside the call and fed into B. B is then passed to C, so
      // the decoder is only created if C is resolved.
      Provider provider2 = B = DoubleCheck.provider(com.bitmovin.player.d1.b_2.a(A = DoubleCheck.provider(j1.a())));
      C = DoubleCheck.provider(com.bitmovin.player.d1.g.a((Provider) z, provider2, (Provider) l));
      D = DoubleCheck.provider(com.bitmovin.player.c1.c.a(a.l_2, (Provider) z, (Provider) l, b.m0));
      // E (BaseUrlExclusionList) is assigned inside F's arguments. M reads E directly as well, so
      // both F and M share the same instance.
      F = DoubleCheck.provider(com.bitmovin.player.g0.i.a(E = DoubleCheck.provider(e1.a())));
      // G takes fifteen inputs, including b.o0 and b.m0 from the playlist component and C, D and F
      // from this one. Because all of them are assigned above or in the parent, the order is safe
      // to keep as is.
      G = DoubleCheck.provider(com.bitmovin.player.a1.g.a(d_3, a.l_2, (Provider) f_3, h_2, b.g_3, a.b, a.w, app.logging.R,
              (Provider) l, (Provider) y, C, D, b.o0, b.m0, (Provider) F));
      H = DoubleCheck.provider(com.bitmovin.player.r.r0.a());
      I = DoubleCheck.provider(com.bitmovin.player.r.p0.a());
      Provider provider3 = J = DoubleCheck.provider(com.bitmovin.player.r.q0.a());
      K = DoubleCheck.provider(com.bitmovin.player.r.s0.a(H, I, provider3));
      L = DoubleCheck.provider(com.bitmovin.player.i0.e.a(a.c_3, a.j, a.v));
      // M reads t and E, which are assigned earlier in this method. Both must stay above this
      // line.
      M = DoubleCheck.provider(com.bitmovin.player.i0.h.a(a.j, app.logging.U, t, E, h_2));
      N = DoubleCheck.provider(com.bitmovin.player.i0.k.a((Provider) l, a.w));
      O = DoubleCheck.provider(com.bitmovin.player.w0.n.a(d_3, (Provider) f_3, h_2));
      // P combines the source string, player config and Handler providers, the playlist g_3, and
      // the locally built x_2, L, M, N and O.
      P = DoubleCheck.provider(com.bitmovin.player.i0.i.a(d_3, a.b, a.e_3, b.g_3, (Provider) x_2, (Provider) L,
              (Provider) M, (Provider) N, O));
      Q = DoubleCheck.provider(com.bitmovin.player.e1.b_2.a(a.l_2, (Provider) f_3, h_2));
      R = DoubleCheck.provider(com.bitmovin.player.f1.c.a(a.l_2, d_3, (Provider) f_3, h_2, a.w, J));
      S = DoubleCheck.provider(com.bitmovin.player.f1.g.a(d_3, a.l_2, (Provider) f_3, h_2, a.w, H));
      T = DoubleCheck.provider(com.bitmovin.player.g1.q.a(b.m0));
      Provider provider4 = U = DoubleCheck.provider(com.bitmovin.player.g1.k.a());
      V = DoubleCheck.provider(com.bitmovin.player.g1.m.a((Provider) T, provider4));
      W = DoubleCheck.provider(com.bitmovin.player.g1.o.a(d_3, a.l_2, (Provider) f_3, h_2, a.w, I, (Provider) V,
              (Provider) l));
      X = DoubleCheck.provider(com.bitmovin.player.m.f0.a(d_3, (Provider) f_3, a.w));
      Y = DoubleCheck.provider(com.bitmovin.player.s.e.a(d_3, a.l_2, (Provider) f_3, h_2, a.w));
      Z = DoubleCheck.provider(com.bitmovin.player.e0.i.a(d_3, a.b, b.e_3, b.g_3, b.p0, h_2));
      Provider provider5 = a0 = DoubleCheck.provider(com.bitmovin.player.c.v.a(d_3, (Provider) f_3, a.s_2));
      b0 = DoubleCheck.provider(com.bitmovin.player.c.o.a((Provider) f_3, provider5));
      c0_2 = DoubleCheck.provider(com.bitmovin.player.w0.d.a(d_3, (Provider) f_3));
      d0 = DoubleCheck.provider(com.bitmovin.player.w0.c0.a(d_3, (Provider) f_3, (Provider) s, a.w));
      e0 = DoubleCheck.provider(com.bitmovin.player.e1.o.a((Provider) f_3, h_2, a.r, a.l_2));
      f0_2 = DoubleCheck.provider(com.bitmovin.player.z0.b_2.a(a.l_2, (Provider) f_3, h_2));
      g0 = DoubleCheck.provider(com.bitmovin.player.z0.r.a((Provider) f_3, h_2, a.r, a.l_2));
      h0 = DoubleCheck.provider(com.bitmovin.player.z0.m.a(d_3, (Provider) f_3, a.l_2));
      i0 = DoubleCheck.provider(com.bitmovin.player.x0.e.a(a.l_2, (Provider) f_3, h_2));
      j0 = DoubleCheck.provider(com.bitmovin.player.x0.o.a(a.l_2, (Provider) f_3, h_2));
      k0 = DoubleCheck.provider(com.bitmovin.player.x0.k.a((Provider) f_3, a.r, a.l_2));
      l0 = DoubleCheck.provider(com.bitmovin.player.y0.e.a(d_3, (Provider) f_3, a.l_2));
      // m0 is what a() returns. It collects thirty providers from all three scopes, so resolving
      // it is what instantiates the source graph.
      m0 = DoubleCheck.provider(com.bitmovin.player.e.a1.a(a.w, (Provider) f_3, app.coroutines.J, i_2, (Provider) x_2,
              (Provider) G, K, (Provider) P, Q, R, (Provider) S, (Provider) W, X, (Provider) Y, (Provider) Z, t,
              (Provider) b0, O, (Provider) c0_2, d0, e0, f0_2, g0, h0, (Provider) q_2, i0, j0, k0, l0,
              (Provider) l));
    }

    /**
     * Both parent references are stored before wiring starts, since a(s1, a_) dereferences them on
     * its first lines.
     */
    private g(e a2, d_2 b1, String s1, com.bitmovin.player.t.a_2 a_) {
      a = a2;
      b = b1;
      a(s1, a_);
    }

    @Override
    public com.bitmovin.player.e.z0 a() {
      // Returns the DoubleCheck singleton held in m0. Repeated calls on one source component give
      // the same instance.
      return m0.get();
    }
  }

  /**
   * Factory for source components that carries a fixed pair of player and playlist components.
   * Each call to a(...) gets its own new g.
   */
  private static final class f implements r.a_2 {
    private final e a;
    private final d_2 b;

    @Override
    public r a(String s1, com.bitmovin.player.t.a_2 a_) {
      // Both arguments are checked before construction, so a null String or t.a_2 fails here with
      // a NullPointerException instead of later during a provider's get.
      Preconditions.checkNotNull(s1);
      Preconditions.checkNotNull(a_);
      return new g(a, b, s1, a_);
    }

    /**
     * Only d_2.a() calls this constructor, passing that playlist and its own parent player, so a
     * and b always belong together.
     */
    private f(e a2, d_2 b1) {
      a = a2;
      b = b1;
    }
  }

  /**
   * Factory for playlist components bound to one player component. It holds no other state.
   */
  private static final class c implements h.a_2 {
    private final e a;

    @Override
    public h a(PlaylistConfig config) {
      // A null PlaylistConfig is rejected here. Every non-null config produces a new d_2 with its
      // own playlist singletons.
      Preconditions.checkNotNull(config);
      return new d_2(a, config);
    }

    private c(e a2) {
      a = a2;
    }
  }

  private static final class b_2 implements m.a_2 {
    /**
     * Rejects a null Context, PlayerConfig or y with a NullPointerException before any wiring
     * runs. Fresh module instances r.d and r.a_2 are then created for each player, so no module
     * state is shared between players.
     */
    @Override
    public m a(Context context, PlayerConfig config, y y1) {
      Preconditions.checkNotNull(context);
      Preconditions.checkNotNull(config);
      Preconditions.checkNotNull(y1);
      return new e(new com.bitmovin.player.r.d(), new com.bitmovin.player.r.a_2(), context, config, y1);
    }
  }
}
