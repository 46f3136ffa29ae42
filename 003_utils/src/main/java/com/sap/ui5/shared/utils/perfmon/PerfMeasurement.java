package com.sap.ui5.shared.utils.perfmon;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class PerfMeasurement {

	private static boolean         measureElapsed = false;
	private static ThreadMXBean  mbean;

	public static final boolean ACTIVE = false;

	/**
	 * Turning CPU timing off also disables it on the JVM-wide thread bean and drops the reference,
	 * so later start/stop calls skip CPU sampling.
	 */
	public static synchronized void configure( boolean measure, boolean cpu ) {
		measureElapsed = measure;
		if ( cpu ) {
			mbean = ManagementFactory.getThreadMXBean();
			mbean.setThreadCpuTimeEnabled( true );
		} else if ( mbean != null ) {
			mbean.setThreadCpuTimeEnabled( false );
			mbean = null;
		}
	}

	public static class Measure {
		private final String id;
		private int count;       // number of calls
		private long elapsed;      // nanosecs
		private long cpu;          // nanosecs
		private int cpuZeroCount; // count how often CPU time reports 0 msecs
		private long t0, cpu0;      // starting values

		Object[] infos;

		public Measure( String id ) {
			this.id = id;
		}

		void start() {
			// The count rises on start, so a start with no matching stop is still counted.
			count++;
			t0 = System.nanoTime();
			// read once: configure may set the field to null meanwhile
			ThreadMXBean bean = mbean;
			if (bean != null)
			  cpu0 = bean.getCurrentThreadCpuTime();
		}

		void stop() {
			elapsed += System.nanoTime() - t0;
			ThreadMXBean bean = mbean;
			if (bean != null) {
			  long d_cpu = bean.getCurrentThreadCpuTime() - cpu0;
			  cpu += d_cpu;
			  // Zero deltas add nothing to cpu but are tallied, so cpuZeroes() shows how many
			  // samples contributed no CPU time.
			  if (d_cpu == 0)
			    cpuZeroCount++;
			}
		}

		public String id() {
			return id;
		}

		public int count() {
			return count;
		}

		/**
		* elapsed time in nanoseconds.
		* Note that this value requires a temporal order in which the individual {start...stop} calls
		* occur! Sequences of start(a)/start(b)/stop(a)/stop(b) are illegal and may lead to wrong values
		* for the results.
		*/
		public long elapsed() {
			return elapsed;
		}

		/** 
		 * elapsed thread cpu time in nanoseconds
		 */
		public long cpu() {
			return cpu;
		}

		/** 
		 * number of incidents when CPU time was reported as being 0 ms. 
		 */
		public long cpuZeroes() {
			return cpuZeroCount;
		}

		/** 
		 * adds the values of other to this Measure.
		 */
		public void add(Measure other) {
			// Only measures with the same id may be merged. infos and the start values t0/cpu0 are
			// not carried over.
			if (!other.id().equals(this.id)) {
				throw new IllegalArgumentException();
			}
			this.count += other.count;
			this.elapsed += other.elapsed;
			this.cpu += other.cpu;
			this.cpuZeroCount += other.cpuZeroCount;
		}
	}

	// internal data structure
	private static final ThreadLocal< Map< String, Measure > > data = new ThreadLocal< Map<String, Measure> >() {
		@Override
		protected Map<String, Measure> initialValue() {
			return new LinkedHashMap< String, Measure >();
		}
	};

	public static void clear() {
		// Drops this thread's map. The next access starts with a fresh, empty one.
		data.remove();
	}

	public static void start( final String id ) {
		if( ! measureElapsed ) {
			return;
		}
		Map<String, Measure> measures = data.get();
		// Repeated starts for one id reuse the same Measure, so count and times accumulate.
		Measure measure = measures.get( id );
		if( measure == null ) {
			measure = new Measure(id);
			measures.put( id, measure );
		}
		measure.start();
	}

	public static void stop( final String id, final Object... infos ) {
		if( ! measureElapsed ) {
			return;
		}
		// A stop for an id never started on this thread is ignored. infos are overwritten, so only
		// the last stop's values remain.
		Measure measure = data.get().get( id );
		if( measure != null ) {
			measure.stop();
			measure.infos = infos;
		}
	}

	public static Collection<Measure> getMeasures() {
		// Returns null rather than an empty collection when measuring is off. Otherwise it is this
		// thread's live map view.
		return measureElapsed ? data.get().values() : null;
	}

}
