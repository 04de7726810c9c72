package de.selsavel.server.data.mass.jpa;

import java.io.Serializable;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * A {@link Pageable} addressed by a row offset and a row limit instead of a page number, for
 * callers that page through results in arbitrary windows (e.g. offset 25, limit 10). The page
 * number reported to Spring Data is the offset divided by the limit; results are unsorted unless a
 * sort is given.
 */
public class OffsetPageRequest implements Pageable, Serializable {

	private static final long serialVersionUID = -4541509938956089562L;

	private final long offset;
	private final int limit;
	private final Sort sort;

	/**
	 * @param offset the index of the first row, 0 or more
	 * @param limit  the maximum number of rows, 1 or more
	 */
	public OffsetPageRequest(long offset, int limit) {
		this(offset, limit, Sort.unsorted());
	}

	public OffsetPageRequest(long offset, int limit, Sort sort) {
		if (offset < 0) {
			throw new IllegalArgumentException("Offset must not be less than zero!");
		}
		if (limit < 1) {
			throw new IllegalArgumentException("Limit must not be less than one!");
		}
		this.offset = offset;
		this.limit = limit;
		this.sort = sort == null ? Sort.unsorted() : sort;
	}

	@Override
	public int getPageNumber() {
		// Integer division rounds down, e.g. offset 25 with limit 10 reports page 2.
		return (int) (offset / limit);
	}

	@Override
	public int getPageSize() {
		return limit;
	}

	@Override
	public long getOffset() {
		return offset;
	}

	@Override
	public Sort getSort() {
		return sort;
	}

	@Override
	public Pageable next() {
		return new OffsetPageRequest(offset + limit, limit, sort);
	}

	/**
	 * The window before this one, clamped at offset 0.
	 */
	@Override
	public Pageable previousOrFirst() {
		// At offset 0 this same instance is returned; offset 5 with limit 10 goes to offset 0.
		return hasPrevious() ? new OffsetPageRequest(Math.max(0, offset - limit), limit, sort) : this;
	}

	@Override
	public Pageable first() {
		return new OffsetPageRequest(0, limit, sort);
	}

	@Override
	public Pageable withPage(int pageNumber) {
		// The long cast keeps pageNumber times limit from overflowing int; a negative page number
		// fails the offset check. Pages map only to multiples of the limit, so page 2 with limit
		// 10 is offset 20.
		return new OffsetPageRequest((long) pageNumber * limit, limit, sort);
	}

	@Override
	public boolean hasPrevious() {
		return offset > 0;
	}
}
