/*
 * Holds one civilization's settings, member set, role labels, leader and bank balance in memory,
 * with every change going through its methods. removeMember and promoteToLeader keep leaderId
 * either null or pointing at a current member, and getMemberIds hands out a copy of the set.
 */
package me.example.civiliztions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;

class Civilization {
    private String name;
    private String description;
    private Location spawnPoint;
    private int maxMembers;
    
    // Members tracking
    private UUID leaderId;
    private final Set<UUID> memberIds = new HashSet<>();
    /**
     * Role label for each member UUID, kept in step with memberIds by addMember and removeMember;
     * promoteToLeader overwrites the entry with "Leader".
     */
    private final Map<UUID, String> memberRoles = new HashMap<>();
    
    // Economy
    private double bankBalance;
    
    public Civilization(String name, String description, Location spawnPoint, int maxMembers, double startingBalance) {
        this.name = name;
        this.description = description;
        this.spawnPoint = spawnPoint;
        this.maxMembers = maxMembers;
        this.bankBalance = startingBalance;
    }
    
    // Bank methods
    public double getBankBalance() {
        return bankBalance;
    }
    
    /**
     * Adds funds to the bank
     * @param amount Amount to add (must be positive)
     */
    public void deposit(double amount) {
        // Zero, negative and NaN amounts are dropped without notice, so a deposit only ever raises
        // the balance; for example, 50 on a balance of 100 gives 150.
        if (amount > 0) {
            this.bankBalance += amount;
        }
    }
    
    /**
     * Withdraws funds from the bank
     * @param amount Amount to withdraw (must be positive and available)
     * @return true if withdrawal was successful, false otherwise
     */
    public boolean withdraw(double amount) {
        // A shortfall leaves the balance untouched: with 100 in the bank, withdraw(30) leaves 70
        // and returns true, while withdraw(200) returns false and leaves 100.
        if (amount > 0 && bankBalance >= amount) {
            bankBalance -= amount;
            return true;
        }
        return false;
    }
    
    // Other getters and setters
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    
    public String getDescription() { return description; }
    public Location getSpawnPoint() { return spawnPoint; }
    public void setSpawnPoint(Location spawnPoint) { this.spawnPoint = spawnPoint; }
    
    public int getMaxMembers() { return maxMembers; }
    /**
     * Returns a copy, so adding to or removing from the result leaves the civilization's members
     * unchanged.
     */
    public Set<UUID> getMemberIds() { return new HashSet<>(memberIds); }
    public int getMemberCount() { return memberIds.size(); }
    
    public UUID getLeaderId() { return leaderId; }
    public boolean isLeader(UUID playerId) { return leaderId != null && leaderId.equals(playerId); }
    
    public void addMember(UUID playerId, String role) {
        memberIds.add(playerId);
        memberRoles.put(playerId, role);
    }
    
    public void removeMember(UUID playerId) {
        memberIds.remove(playerId);
        memberRoles.remove(playerId);
        // Clears the leader when that member leaves, so leaderId never names someone outside
        // memberIds.
        if (leaderId != null && leaderId.equals(playerId)) {
            leaderId = null;
        }
    }
    
    public void promoteToLeader(UUID newLeaderId) {
        // Only a current member can be promoted; the previous leader keeps whatever role label it
        // had.
        if (memberIds.contains(newLeaderId)) {
            this.leaderId = newLeaderId;
            memberRoles.put(newLeaderId, "Leader");
        }
    }
}
