package com.talnemex.libmediaplayercommon.base.player;

/**
 * Base of the surface adapters; each kind of view (e.g. SurfaceAdapterTexture for a TextureView)
 * implements the SurfaceAdapter calls for its view.
 */
public abstract class SurfaceAdapterAbstract implements SurfaceAdapter
{
	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + getSurface() + ", fps=" + getFPS() + "]";
	}
}
