// Stand-in of the app's web API for tests and runs: the data model of stubs/server/data.json,
// loaded into mutable objects that tests may change between calls.
package apistub

import com.google.gson.Gson
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * A moment relative to now: [minutesAgo] when given, else [time] ("HH:mm", the JVM's default time
 * zone) on the day [daysAgo] days before today (negative = in the future).
 */
class When(var daysAgo: Int = 0, var time: String = "12:00", var minutesAgo: Long? = null) {
    fun instant(): Instant = minutesAgo?.let { Instant.now().minusSeconds(it * 60) }
        ?: LocalDate.now().minusDays(daysAgo.toLong()).atTime(LocalTime.parse(time))
            .atZone(ZoneId.systemDefault()).toInstant()
}

class Branch(var id: Int = 0, var name: String = "", var archived: Boolean = false, var icon: Int = 0, var color: Int = 0)

class OrderType(var id: Int = 0, var name: String = "")

/** The licence dates are served as now minus these days, never less than one: always expired. */
class Company(
    var activeTillDaysAgo: Int = 1,
    var paidTillDaysAgo: Int = 1,
    var dateFormat: String = "dd.MM.yyyy",
    var timeFormat: String = "24H",
    var phoneMask: String = "",
    var weekStart: String = "Monday",
    var rankSep: String = " ",
    var decimalSep: String = ",",
    var currencySymbol: String = "",
    var currencySymbolLeft: Boolean = false,
    var rankType: Int = 0,
    var branches: MutableList<Branch> = mutableListOf(),
    var orderTypes: MutableList<OrderType> = mutableListOf()
)

class Versions(var newest: String = "1.8.5", var lowest: String = "1.0.0")

/** [email] is the login. */
class User(
    var id: Int = 0,
    var email: String = "",
    var password: String = "",
    var name: String = "",
    var phone: String? = null,
    var permissions: MutableList<String> = mutableListOf()
)

class Employee(
    var id: Int = 0,
    var firstName: String = "",
    var lastName: String = "",
    var role: String = "",
    var phones: MutableList<String> = mutableListOf()
)

class SignIn(var employeeId: Int = 0, var at: When = When(), var ip: String = "")

class CashBox(var id: Int = 0, var name: String = "", var type: String = "cash", var money: Double = 0.0, var branchId: Int? = null)

/**
 * [count] reviews on one day, the i-th at [from] + i * [everyMinutes]; branch, mark, client and
 * comment taken from their lists in turn.
 */
class ReviewGroup(
    var daysAgo: Int = 0,
    var from: String = "09:00",
    var everyMinutes: Long = 60,
    var count: Int = 1,
    var branchIds: MutableList<Int> = mutableListOf(1),
    var marks: MutableList<Int> = mutableListOf(5),
    var clients: MutableList<String> = mutableListOf(""),
    var comments: MutableList<String> = mutableListOf("")
)

class Review(val id: Int, val at: Instant, val clientName: String, val mark: Int, val comment: String, val branchId: Int)

class Order(var id: Int = 0, var branchId: Int = 0, var orderTypeId: Int = 0, var createdAt: When = When(), var closedAt: When? = null)

/** Positive = income, negative = outcome; branch and order type are those of the order. */
class Payment(var orderId: Int = 0, var amount: Double = 0.0, var at: When = When())

class StandInData(
    var company: Company = Company(),
    var version: Versions = Versions(),
    var accessTokenMinutes: Long = 60,
    var refreshTokenDays: Long = 30,
    var users: MutableList<User> = mutableListOf(),
    /** QR uuid -> user id. */
    var qrLogins: MutableMap<String, Int> = mutableMapOf(),
    var employees: MutableList<Employee> = mutableListOf(),
    var signIns: MutableList<SignIn> = mutableListOf(),
    var cashboxes: MutableList<CashBox> = mutableListOf(),
    var reviews: MutableList<ReviewGroup> = mutableListOf(),
    var orders: MutableList<Order> = mutableListOf(),
    var payments: MutableList<Payment> = mutableListOf()
) {
    /** The review groups spelled out, ids from 1 in group order. */
    fun reviewList(): List<Review> {
        var id = 0
        return reviews.flatMap { g ->
            (0 until g.count).map { i ->
                val time = LocalTime.parse(g.from).plusMinutes(i * g.everyMinutes).toString()
                Review(++id, When(g.daysAgo, time).instant(), g.clients[i % g.clients.size],
                    g.marks[i % g.marks.size], g.comments[i % g.comments.size], g.branchIds[i % g.branchIds.size])
            }
        }
    }

    companion object {
        fun load(file: File): StandInData = Gson().fromJson(file.readText(), StandInData::class.java)
    }
}
