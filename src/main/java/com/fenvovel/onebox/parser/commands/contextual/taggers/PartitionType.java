package com.fenvovel.onebox.parser.commands.contextual.taggers;

/**
 * The Enum PartitionType.
 */
public enum PartitionType {

	/** The No admin one partition. */
	NoAdminOnePartition(),
	/** The No admin multi partitions. */
	NoAdminMultiPartitions(),
	/** The One admin one partition. */
	OneAdminOnePartition(),
	/** The One admin multi partitions. */
	OneAdminMultiPartitions(),
	/** The Multi admins one partition. */
	MultiAdminsOnePartition(),
	/** The Multi admins multi partitions. */
	MultiAdminsMultiPartitions(),
	/** With and without admin. */
	WithAndWOAdmin(), 
	/** The unknown. */
	UNKNOWN;
}
