/*
 * Event carrying a partition and the current member's role, with value equality over both fields.
 */
package com.renrorel.coterie.ui.home.coterie.area

import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.UserRole

class PartitionEvent(val partition: Partition, val current_member_role: UserRole?) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is PartitionEvent) {
            if (partition == other.partition && current_member_role == other.current_member_role) return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = partition.hashCode()
        // A null role hashes as 0, so equal events hash alike; for example, a partition hash of 5
        // and a null role give 31*5+0 = 155.
        result = 31 * result + (current_member_role?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PartitionEvent(partition=$partition, current_member_role=$current_member_role)"
    }


}
