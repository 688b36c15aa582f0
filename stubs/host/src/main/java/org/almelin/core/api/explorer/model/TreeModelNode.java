package org.almelin.core.api.explorer.model;

import org.almelin.core.api.media.data.TagView;
import org.almelin.core.api.media.data.TagW;

/**
 * Stand-in for the viewer host's level of an explorer model.
 *
 * @param depth 1 for the top level below the root
 * @param tagElement the tag that identifies a node of this level
 * @param tagView the tags of a node's display text
 */
public record TreeModelNode(int depth, TagW tagElement, TagView tagView) {}
