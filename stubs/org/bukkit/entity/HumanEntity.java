// Stand-in for the Bukkit API's HumanEntity: the entity that clicks in an inventory view.
package org.bukkit.entity;

public interface HumanEntity extends Entity {
}
