/*
 * Stateless singleton with no members, so every reference points to the same instance.
 */
package com.talnemex.tv5.mts.items

object PosterWithoutBackgroundStub
