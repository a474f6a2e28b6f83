/*
 * Selects per-language dictionary resources: each constant supplies a new encoder instance on
 * every call and a root path.
 */
package org.wltea.analyzer.dictionary;

public enum IKLanguage {
	CHI {
		@Override
		public Encoder getEncoder() {
			return new GB2312Encoder();
		}
	},
	CHT {
		@Override
		public Encoder getEncoder() {
			return new BIG5Encoder();
		}
	},
	KOR {
		@Override
		public Encoder getEncoder() {
			return new HangulEncoder();
		}
	};

	public String getRootPath() {
		// For example, CHI gives misc/ik/word/CHI.
		return "misc/ik/word/" + name();
	}

	public Encoder getEncoder() {
		return null;
	}
}
